/*
 * A stand-in for the app's server, which can't be had: an HTTP server on 127.0.0.1 and a free
 * port, keeping timeline messages, reactions and bucket-list goals in memory. Its login is a
 * plain stand-in for the sign-in service: it accepts only the accounts it was started with.
 * Paths are <service>.svc/<action>, bodies JSON; a refused request answers 404.
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {
    public final Map<Integer, JSONObject> messages = new ConcurrentHashMap<>();
    public final Map<Integer, JSONObject> reactions = new ConcurrentHashMap<>();
    public final Map<Integer, JSONObject> buckets = new ConcurrentHashMap<>();
    private final JSONObject accounts;
    private final HttpServer server;

    // accounts: {"user name": {"password": ..., "userId": ...}, ...}
    public BackendStub(JSONObject accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = new byte[0];
            try {
                JSONObject reply = handle(exchange.getRequestURI().getPath(), new JSONObject(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                answer = reply == null ? answer : reply.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            exchange.sendResponseHeaders(answer.length == 0 ? 404 : 200,
                    answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject handle(String path, JSONObject body) throws JSONException {
        Map<Integer, JSONObject> items = body.optBoolean("isMessage") ? messages : reactions;
        switch (path) {
            case "/meetandmatchsecure.svc/login": {
                JSONObject account = accounts.optJSONObject(body.getString("username"));
                boolean known = account != null
                        && account.getString("password").equals(body.getString("password"));
                // The jwt here is a random UUID, not a signed JSON Web Token with header, payload
                // and signature, so nothing can decode it or check a signature on it.
                return known ? new JSONObject().put("jwt", UUID.randomUUID().toString())
                        .put("userId", account.getInt("userId")) : null;
            }
            case "/timeline.svc/messages":
                return new JSONObject().put("messages", ofEvent(messages, body.getInt("eventId")))
                        .put("reactions", ofEvent(reactions, body.getInt("eventId")));
            case "/timeline.svc/flag": {
                JSONObject item = items.get(body.getInt("id"));
                return item == null ? null : item.put("isFlagged", body.getBoolean("flag"));
            }
            case "/timeline.svc/delete":
                return items.remove(body.getInt("id"));
            case "/bucketlist.svc/delete": {
                JSONObject goal = buckets.get(body.getInt("id"));
                int userId = body.getInt("userId");
                boolean owned = goal != null && (userId != -1 ? goal.optInt("userId") == userId
                        : goal.optString("userToken").equals(body.getString("userToken")));
                return owned ? buckets.remove(body.getInt("id")) : null;
            }
            default:
                return null;
        }
    }

    private static JSONArray ofEvent(Map<Integer, JSONObject> items, int eventId) {
        JSONArray result = new JSONArray();
        for (JSONObject item : items.values()) {
            if (item.optInt("eventId") == eventId) {
                result.put(item);
            }
        }
        return result;
    }
}
