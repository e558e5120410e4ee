/*
 * Stand-in for the app's web service (its server can't be had here): a small working replacement on loopback, written
 * from the app's own calls. Users, places and tweets come from data.json beside it; what the app posts is kept in
 * memory. It also answers the Twitter kit stand-in's search. Run it with main, or from the tests with start().
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WebService {
    public static final int PORT = 18089;
    public static final int ICECAST_PORT = 18000;

    /** What the app has told the service about one user. */
    public static class User {
        public final JSONObject data;
        public volatile boolean live;
        public volatile String play = "0";
        public volatile double lat, lon;

        User(JSONObject data) throws JSONException {
            this.data = data;
            lat = data.getDouble("lat");
            lon = data.getDouble("lon");
        }
    }

    private static WebService running;
    private static Process icecast;
    private static Thread icecastPoke;

    private final JSONObject config;
    private final Map<Integer, User> users = new HashMap<>();
    private final List<String> posts = new ArrayList<>();
    private final HttpServer server;

    public static synchronized WebService start() throws Exception {
        if (running == null)
            running = new WebService(System.getProperty("liveshout.basedir", "."));
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("web service on http://localhost:" + PORT);
    }

    /** Starts Debian's icecast2 with stubs/icecast/icecast.xml, and waits until it listens. */
    public static synchronized void startIcecast() throws Exception {
        if (icecast == null || !icecast.isAlive()) {
            String file = Paths.get(System.getProperty("liveshout.basedir", "."), "stubs/icecast/icecast.xml").toString();
            icecast = new ProcessBuilder("icecast2", "-c", file).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(icecast::destroy));
        }
        if (icecastPoke == null) {
            // Debian's icecast2 2.4.4 sends its short answers (a source's 200 among them) from a thread that ends when it has
            // no client left; one queued as it ends waits for the next request. A request each second frees such an answer.
            icecastPoke = new Thread(WebService::pokeIcecast, "icecast2-poke");
            icecastPoke.setDaemon(true);
            icecastPoke.start();
        }
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ICECAST_PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException("icecast2 does not listen on " + ICECAST_PORT);
    }

    private static void pokeIcecast() {
        while (true) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ICECAST_PORT)) {
                socket.setSoTimeout(1000);
                socket.getOutputStream().write("GET /liveshout-poke HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.getInputStream().read();
            } catch (IOException e) {
                // icecast2 is stopped, or this answer is late too: the next request frees it
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static synchronized void stopIcecast() throws InterruptedException {
        if (icecast != null) {
            icecast.destroy();
            // A server that does not end within ten seconds of the signal is killed, so that no test waits forever.
            if (!icecast.waitFor(10, TimeUnit.SECONDS))
                icecast.destroyForcibly().waitFor();
        }
    }

    private WebService(String basedir) throws Exception {
        config = new JSONObject(new String(Files.readAllBytes(Paths.get(basedir, "stubs/server/webservice/data.json")), StandardCharsets.UTF_8));
        JSONArray list = config.getJSONArray("users");
        for (int i = 0; i < list.length(); i++)
            users.put(list.getJSONObject(i).getInt("id"), new User(list.getJSONObject(i)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/liveshout/", this::liveshout);
        server.createContext("/tweets", this::tweets);
        server.start();
    }

    /** data.json as loaded; what is changed in it shows in the answers that follow. */
    public JSONObject data() {
        return config;
    }

    public User user(int id) {
        return users.get(id);
    }

    /** Every POST path so far, oldest first. */
    public List<String> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    public void reset() {
        synchronized (posts) {
            posts.clear();
        }
        for (User user : users.values()) {
            user.live = false;
            user.play = "0";
            user.lat = user.data.optDouble("lat");
            user.lon = user.data.optDouble("lon");
        }
    }

    private void liveshout(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().substring("/liveshout/".length()).split("/");
        try {
            if (path[0].equals("autoconfig"))
                autoconfig(exchange);
            else if (exchange.getRequestMethod().equals("POST"))
                post(exchange, path);
            else if (path.length == 3 && path[1].equals("list"))
                send(exchange, 200, "application/json", list().toString());
            else if (path.length == 4 && path[1].equals("address"))
                send(exchange, 200, "application/json", address(URLDecoder.decode(path[2], "UTF-8")).toString());
            else if (path.length == 3 && path[1].equals("info"))
                send(exchange, 200, "text/html", info(path[2]));
            else
                send(exchange, 404, "text/plain", "no such service");
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private void autoconfig(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = new HashMap<>();
        for (String pair : readBody(exchange).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2)
                form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
        }
        for (User user : users.values()) {
            if (user.data.getString("login").equals(form.get("login")) && user.data.getString("password").equals(form.get("password"))) {
                JSONObject icecast = config.getJSONObject("icecast");
                String mount = "/" + user.data.getString("login") + ".ogg";
                JSONObject answer = new JSONObject()
                        .put("id", user.data.getInt("id"))
                        .put("name", user.data.getString("name"))
                        .put("host", icecast.getString("host"))
                        .put("port", icecast.getInt("port"))
                        .put("mount", mount)
                        .put("password", icecast.getString("password"))
                        .put("url", listenUrl(user));
                send(exchange, 200, "application/json", answer.toString());
                return;
            }
        }
        send(exchange, 403, "application/json", new JSONObject().put("error", "Unknown login or wrong password").toString());
    }

    private String listenUrl(User user) throws JSONException {
        JSONObject icecast = config.getJSONObject("icecast");
        return String.format("http://%s:%d/%s.ogg", icecast.getString("host"), icecast.getInt("port"), user.data.getString("login"));
    }

    private void post(HttpExchange exchange, String[] path) throws IOException {
        User user = users.get(Integer.parseInt(path[0]));
        readBody(exchange);
        synchronized (posts) {
            posts.add(String.join("/", path));
        }
        if (user != null && path.length == 3 && path[1].equals("live"))
            user.live = path[2].equals("1");
        else if (user != null && path.length == 3 && path[1].equals("play"))
            user.play = path[2];
        else if (user != null && path.length == 4 && path[1].equals("location")) {
            user.lat = Double.parseDouble(path[2]);
            user.lon = Double.parseDouble(path[3]);
        }
        send(exchange, 200, "text/plain", "ok");
    }

    private JSONObject list() throws JSONException {
        JSONArray result = new JSONArray();
        for (User user : users.values()) {
            if (user.live)
                result.put(new JSONObject()
                        .put("id", user.data.getInt("id"))
                        .put("url", listenUrl(user))
                        .put("name", user.data.getString("name"))
                        .putOpt("address", user.data.opt("address"))
                        .put("lat", user.lat)
                        .put("lon", user.lon)
                        .put("play", user.play));
        }
        return new JSONObject().put("result", result).put("refresh", 2);
    }

    private JSONObject address(String query) throws JSONException {
        JSONArray places = config.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (place.getString("address").equalsIgnoreCase(query.trim()))
                return new JSONObject().put("result", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")));
        }
        return new JSONObject().put("error", "No place called \"" + query + "\"");
    }

    private String info(String version) {
        return "<html><body><h1>liveSHOUT " + version + "</h1>"
                + "<p><a href=\"?page=info&amp;section=help\">Help</a></p>"
                + "<p><a href=\"https://icecast.org/\">Icecast</a></p></body></html>";
    }

    /** The Twitter search: tweets containing q (any case), newest first, at most count. */
    private void tweets(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] field = pair.split("=", 2);
            query.put(field[0], field.length == 2 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        try {
            // q is matched as one plain substring of each tweet's text, ignoring case, whereas
            // Twitter's search treats the words of q as separate terms that may appear anywhere
            // and also understands search operators, so a query of several words finds fewer
            // tweets here.
            String q = query.getOrDefault("q", "").toLowerCase();
            // count defaults to 15 as on Twitter but is used with no upper limit, while Twitter
            // returns at most 100 tweets per request.
            int count = Integer.parseInt(query.getOrDefault("count", "15"));
            JSONArray tweets = config.getJSONArray("tweets");
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < tweets.length(); i++)
                if (tweets.getJSONObject(i).getString("text").toLowerCase().contains(q))
                    found.add(tweets.getJSONObject(i));
            found.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            JSONArray statuses = new JSONArray();
            for (JSONObject tweet : found.subList(0, Math.min(count, found.size())))
                statuses.put(tweet);
            send(exchange, 200, "application/json", new JSONObject().put("statuses", statuses).toString());
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
