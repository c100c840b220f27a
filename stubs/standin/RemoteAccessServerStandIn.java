/*
 * Stand-in for the remote-access server (a remote service, not rebuilt). On 127.0.0.1 it serves
 * the HTTP API used by RemoteAccessAuthController, with the users and their gateways read from
 * a JSON data file, and a tunnel port that answers ClientConnection.connect with a port it
 * assigns. No data goes through the tunnel.
 *
 * Arguments: [httpPort (8088)] [tunnelPort (2222)] [dataFile (stubs/standin/remote-access-users.json)]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteAccessServerStandIn {

    private static final Logger LOGGER = Logger.getLogger(RemoteAccessServerStandIn.class.getName());

    private final JSONArray users;
    /** Signed-in users by token. */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextPort;

    public RemoteAccessServerStandIn(JSONArray users, int firstAssignedPort) {
        this.users = users;
        this.nextPort = new AtomicInteger(firstAssignedPort);
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        int tunnelPort = args.length > 1 ? Integer.parseInt(args[1]) : 2222;
        start(httpPort, tunnelPort, Path.of(args.length > 2 ? args[2] : "stubs/standin/remote-access-users.json"));
    }

    /**
     * Starts the API and the tunnel port; closing the result stops both.
     */
    public static Closeable start(int httpPort, int tunnelPort, Path dataFile) throws IOException {
        JSONObject data = new JSONObject(Files.readString(dataFile));
        RemoteAccessServerStandIn standIn = new RemoteAccessServerStandIn(data.getJSONArray("users"), tunnelPort + 1);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/api/v1/auth/signin", standIn::signIn);
        http.createContext("/api/v1/user/remoteAccess", standIn::gateways);
        http.start();
        ServerSocket tunnel = new ServerSocket(tunnelPort, 50, loopback);
        LOGGER.log(Level.INFO, "Remote access stand-in: API http://127.0.0.1:{0,number,#}, tunnel 127.0.0.1:{1,number,#}",
                new Object[]{httpPort, tunnelPort});
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = tunnel.accept();
                    new Thread(() -> standIn.tunnelSession(client), "tunnel-" + client.getPort()).start();
                }
            } catch (IOException ex) {
                LOGGER.info("Remote access stand-in stopped");
            }
        }, "tunnel").start();
        return () -> {
            http.stop(0);
            tunnel.close();
        };
    }

    private JSONObject findUser(String email) {
        for (Object o : users) {
            JSONObject user = (JSONObject) o;
            if (user.getString("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private void signIn(HttpExchange exchange) throws IOException {
        JSONObject answer;
        int status;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject user = findUser(body.optString("email"));
            if ("POST".equals(exchange.getRequestMethod()) && user != null
                    && user.getString("password").equals(body.optString("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                answer = new JSONObject().put("token", token);
                status = 200;
                LOGGER.log(Level.INFO, "{0} signed in", user.getString("email"));
            } else {
                answer = new JSONObject().put("error", "Invalid email or password");
                status = 401;
            }
        } catch (JSONException ex) {
            answer = new JSONObject().put("error", "Bad request");
            status = 400;
        }
        reply(exchange, status, answer);
    }

    private void gateways(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject user = authorization != null && authorization.startsWith("Bearer ")
                ? sessions.get(authorization.substring(7)) : null;
        if (user == null) {
            reply(exchange, 401, new JSONObject().put("error", "Invalid token"));
        } else {
            reply(exchange, 200, new JSONObject().put("gateways", user.getJSONArray("gateways")));
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Reads "CONNECT <serverUser> <email> <token> <wcommPort> <localPort>", answers "OK <port>"
     * when the token belongs to the email and the user may reach a gateway on wcommPort, else
     * "ERROR <reason>"; then holds the session until the client closes it.
     */
    private void tunnelSession(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            String[] request = String.valueOf(in.readLine()).split(" ");
            JSONObject user = request.length == 6 && request[0].equals("CONNECT") ? sessions.get(request[3]) : null;
            if (user == null || !user.getString("email").equalsIgnoreCase(request[2])) {
                out.println("ERROR not signed in");
                return;
            }
            boolean allowed = false;
            for (Object o : user.getJSONArray("gateways")) {
                allowed |= String.valueOf(((JSONObject) o).get("port")).equals(request[4]);
            }
            if (!allowed) {
                out.println("ERROR no gateway on port " + request[4]);
                return;
            }
            int port = nextPort.getAndIncrement();
            out.println("OK " + port);
            LOGGER.log(Level.INFO, "Tunnel session of {0} to gateway port {1} opened on port {2,number,#}",
                    new Object[]{request[2], request[4], port});
            while (in.readLine() != null) {
                // The session holds until the client closes it.
            }
            LOGGER.log(Level.INFO, "Tunnel session on port {0,number,#} closed", port);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Tunnel session failed", ex);
        }
    }
}
