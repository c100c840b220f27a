/*
 * Stand-in for the outside remote-access library (not available): the client side of the tunnel
 * to a remote gateway. It asks the tunnel port of the server (standin.RemoteAccessServerStandIn)
 * for a session with one line, "CONNECT <serverUser> <email> <token> <wcommPort> <localPort>",
 * and gets "OK <port>" (the port assigned to the session) or "ERROR <reason>". The session lasts
 * while the socket is open; no data is forwarded.
 */
package net.weg.wcomm.remoteaccess.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ClientConnection {

    private final String serverUser;
    private final String serverAddress;
    private final int serverPort;
    private Socket socket;

    public ClientConnection(String serverUser, String serverAddress, int serverPort) {
        this.serverUser = serverUser;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    /**
     * Opens the session and returns the port the server assigned to it.
     */
    public synchronized int connect(String email, String token, int wcommPort, int localPort) throws IOException {
        disconnect();
        socket = new Socket(serverAddress, serverPort);
        socket.setSoTimeout(10000);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out.println("CONNECT " + serverUser + " " + email + " " + token + " " + wcommPort + " " + localPort);
        String answer = in.readLine();
        if (answer == null || !answer.startsWith("OK ")) {
            disconnect();
            throw new IOException("Tunnel refused: " + answer);
        }
        return Integer.parseInt(answer.substring(3).trim());
    }

    public synchronized void disconnect() throws IOException {
        if (socket != null) {
            Socket s = socket;
            socket = null;
            s.close();
        }
    }
}
