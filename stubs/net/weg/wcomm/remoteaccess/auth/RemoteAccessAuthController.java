/*
 * Replacement for the outside remote-access library (not available): sign-in and the gateway
 * list, HTTP with JSON against the remote-access API (the stand-in is standin.RemoteAccessServerStandIn).
 * POST <api>/api/v1/auth/signin {"email","password"} gives {"token"}; GET
 * <api>/api/v1/user/remoteAccess with "Authorization: Bearer <token>" gives {"gateways":[...]}
 * or {"error":...}.
 */
package net.weg.wcomm.remoteaccess.auth;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class RemoteAccessAuthController {

    public static final String SIGN_IN_ENDPOINT = "/api/v1/auth/signin";
    public static final String REMOTE_ACCESS_ENDPOINT = "/api/v1/user/remoteAccess";

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private RemoteAccessAuthController() {
    }

    /**
     * Signs in; the token, or an empty string when the server refuses.
     */
    public static Future<String> userAuth(String apiAddress, String email, String password) throws URISyntaxException {
        JSONObject body = new JSONObject().put("email", email).put("password", password);
        HttpRequest request = HttpRequest.newBuilder(new URI(apiAddress + SIGN_IN_ENDPOINT))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> response.statusCode() == 200
                        ? new JSONObject(response.body()).optString("token", "") : "");
    }

    /**
     * The gateways the user may reach: {"gateways":[...]}, or {"error":...}.
     */
    public static Future<JSONObject> userPermissions(String apiAddress, String token) throws URISyntaxException {
        HttpRequest request = HttpRequest.newBuilder(new URI(apiAddress + REMOTE_ACCESS_ENDPOINT))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> new JSONObject(response.body()));
    }
}
