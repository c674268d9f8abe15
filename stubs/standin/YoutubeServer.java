// Stand-in for the YouTube Data API v3 (www.googleapis.com/youtube/v3), as far as the app's YoutubeConnection
// uses it: "videos" with chart=mostPopular and "search", both answered from this server's own video list.
// Listens on 127.0.0.1:18083 (meta-data youtube_api_url). Thumbnails are plain PNGs of one colour per video.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeServer {
    public static final int PORT = 18083;
    private static final Logger LOG = Logger.getLogger("standin.YoutubeServer");
    private static YoutubeServer instance;

    /** One video of the list. */
    public static class Video {
        public final String id, title, channelTitle, description, duration, region;
        public final long views;
        final int colour;

        Video(String id, String title, String channelTitle, String description, String duration,
              String region, long views, int colour) {
            this.id = id; this.title = title; this.channelTitle = channelTitle; this.description = description;
            this.duration = duration; this.region = region; this.views = views; this.colour = colour;
        }
    }

    private final HttpServer server;
    private final List<Video> videos = new ArrayList<>();
    private final List<String> queries = new ArrayList<>();

    private YoutubeServer() throws IOException {
        videos.add(new Video("kTn0aSurf01", "Surfing big waves at Nazare", "Ocean Channel",
                "Surfers ride the biggest waves of the winter", "PT4M12S", "PT", 910000, 0x1565C0));
        videos.add(new Video("kTn0aCats02", "Funny cats compilation", "Pet Club",
                "Cats jumping, falling and sleeping", "PT10M3S", "", 2400000, 0xEF6C00));
        videos.add(new Video("kTn0aPast03", "Fresh pasta in ten minutes", "Kitchen Basics",
                "How to make fresh egg pasta by hand", "PT9M58S", "IT", 380000, 0xF9A825));
        videos.add(new Video("kTn0aGuit04", "Guitar lesson for beginners", "Six Strings",
                "Your first three chords on the guitar", "PT15M40S", "", 1200000, 0x6A1B9A));
        videos.add(new Video("kTn0aCity05", "Lisbon city walk", "Walking Tours",
                "A morning walk through Alfama and Baixa", "PT42M0S", "PT", 150000, 0x2E7D32));
        videos.add(new Video("kTn0aDogs06", "Dogs learning to surf", "Pet Club",
                "Three dogs try surfing for the first time", "PT3M27S", "US", 770000, 0xC62828));
        videos.add(new Video("kTn0aNews07", "Evening news summary", "News Now",
                "The day's headlines in five minutes", "PT5M0S", "GB", 60000, 0x37474F));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/youtube/v3/", this::handleApi);
        server.createContext("/vi/", this::handleThumbnail);
        server.start();
        LOG.info("YouTube stand-in listening on 127.0.0.1:" + PORT);
    }

    public static synchronized YoutubeServer start() {
        if (instance == null) {
            try {
                instance = new YoutubeServer();
            } catch (IOException e) {
                throw new IllegalStateException("YouTube stand-in cannot listen on " + PORT, e);
            }
        }
        return instance;
    }

    /** The search texts received, oldest first. */
    public synchronized List<String> getQueries() {
        return new ArrayList<>(queries);
    }

    public synchronized List<Video> getVideos() {
        return new ArrayList<>(videos);
    }

    private void handleApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                error(ex, 405, "method not allowed");
            } else if (q.get("key") == null || q.get("key").isEmpty()) {
                error(ex, 400, "API key missing");
            } else if (path.endsWith("/videos") && "mostPopular".equals(q.get("chart"))) {
                send(ex, 200, mostPopular(q).toString());
            } else if (path.endsWith("/search")) {
                send(ex, 200, search(q).toString());
            } else {
                error(ex, 404, "not found");
            }
        } catch (JSONException e) {
            error(ex, 500, e.toString());
        }
    }

    private synchronized JSONObject mostPopular(Map<String, String> q) throws JSONException {
        String region = q.get("regionCode");
        List<Video> list = new ArrayList<>();
        for (Video v : videos) {
            if (region == null || v.region.isEmpty() || v.region.equalsIgnoreCase(region)) {
                list.add(v);
            }
        }
        list.sort(Comparator.comparingLong((Video v) -> v.views).reversed());
        JSONArray items = new JSONArray();
        for (Video v : limit(list, q)) {
            JSONObject item = new JSONObject();
            item.put("kind", "youtube#video");
            item.put("id", v.id);
            item.put("snippet", snippet(v));
            item.put("contentDetails", new JSONObject().put("duration", v.duration));
            items.put(item);
        }
        return new JSONObject().put("kind", "youtube#videoListResponse").put("items", items);
    }

    private synchronized JSONObject search(Map<String, String> q) throws JSONException {
        String text = q.get("q") == null ? "" : q.get("q").toLowerCase(Locale.ROOT).trim();
        queries.add(text);
        List<Video> list = new ArrayList<>();
        for (Video v : videos) {
            String all = (v.title + " " + v.description + " " + v.channelTitle).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String word : text.split("\\s+")) {
                if (!word.isEmpty() && !all.contains(word)) {
                    match = false;
                }
            }
            if (match) {
                list.add(v);
            }
        }
        JSONArray items = new JSONArray();
        for (Video v : limit(list, q)) {
            JSONObject item = new JSONObject();
            item.put("kind", "youtube#searchResult");
            item.put("id", new JSONObject().put("kind", "youtube#video").put("videoId", v.id));
            item.put("snippet", snippet(v));
            items.put(item);
        }
        return new JSONObject().put("kind", "youtube#searchListResponse").put("items", items);
    }

    private List<Video> limit(List<Video> list, Map<String, String> q) {
        int max = 5;
        try {
            max = Integer.parseInt(q.get("maxResults"));
        } catch (NumberFormatException e) {
            // the API's default
        }
        return list.subList(0, Math.min(Math.max(0, max), list.size()));
    }

    private JSONObject snippet(Video v) throws JSONException {
        String base = "http://127.0.0.1:" + PORT + "/vi/" + v.id + "/";
        JSONObject thumbs = new JSONObject();
        thumbs.put("default", new JSONObject().put("url", base + "default.png").put("width", 120).put("height", 90));
        thumbs.put("medium", new JSONObject().put("url", base + "mqdefault.png").put("width", 320).put("height", 180));
        thumbs.put("high", new JSONObject().put("url", base + "hqdefault.png").put("width", 480).put("height", 360));
        return new JSONObject().put("title", v.title).put("channelTitle", v.channelTitle)
                .put("description", v.description).put("thumbnails", thumbs);
    }

    private void handleThumbnail(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        Video found = null;
        synchronized (this) {
            for (Video v : videos) {
                if (parts.length > 2 && v.id.equals(parts[2])) {
                    found = v;
                }
            }
        }
        if (found == null) {
            send(ex, 404, "");
            return;
        }
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(found.colour));
        g.fillRect(0, 0, 120, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, out.size());
        try (OutputStream os = ex.getResponseBody()) {
            out.writeTo(os);
        }
    }

    private void error(HttpExchange ex, int code, String message) throws IOException {
        String body = "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
        send(ex, code, body);
    }

    private void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
