/*
 * Stand-in for the game's server, not the server itself: a small HTTP server on this machine that
 * takes the form POSTs of the billing and push tasks and answers one JSON line with venus_status.
 * A post whose activityList parameter is a JSON object is accepted with the server's current
 * status (1, or the one the host sets: 2 error, 3 maintenance, 441 ...); any other post gets 2.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GameServer {

    /** One received post: its headers (names in lower case) and its form parameters. */
    public static class Post {
        public final Map<String, String> headers = new HashMap<String, String>();
        public final Map<String, String> params = new HashMap<String, String>();
    }

    public final List<Post> posts = new ArrayList<Post>();
    private final HttpServer mServer;
    private int mVenusStatus = 1;
    private String mBody = null;

    public GameServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The URL to give the plugin as its server URL. */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** The venus_status the server answers an accepted post with. */
    public void setVenusStatus(int venusStatus) {
        mVenusStatus = venusStatus;
    }

    /** A body the server answers with, as it is, instead of its JSON line (null: the JSON line). */
    public void setBody(String body) {
        mBody = body;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Post post = new Post();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            post.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                post.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        synchronized (posts) {
            posts.add(post);
        }

        String answer = mBody;
        if (answer == null) {
            int status = mVenusStatus;
            try {
                new JSONObject(post.params.get("activityList"));
            } catch (Exception e) {
                status = 2;
            }
            answer = "{\"venus_status\":" + status + ",\"message\":\"POST " + exchange.getRequestURI().getPath() + "\"}\n";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
