// Stand-in for the Presto magic-word server (meta-data idtm_mw_server_url): GET /processmessage finds the words of its
// own word list in a message and answers with their positions and a link; GET /mw/<id> is the page such a link opens.
// In memory, on 127.0.0.1:18081.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicWordServer {
    public static final int PORT = 18081;
    private static final Logger LOG = Logger.getLogger("standin.MagicWordServer");
    private static MagicWordServer running;

    /** word (lower case) -> id */
    private final Map<String, String> words = new LinkedHashMap<String, String>();
    private final List<String> processed = new ArrayList<String>();

    public static synchronized MagicWordServer start() {
        if (running == null) {
            try {
                MagicWordServer s = new MagicWordServer();
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                http.createContext("/", s::handle);
                http.start();
                LOG.info("magic-word stand-in on http://127.0.0.1:" + PORT + "/");
                running = s;
            } catch (IOException e) {
                throw new IllegalStateException("MagicWordServer could not start", e);
            }
        }
        return running;
    }

    private MagicWordServer() {
        for (String w : new String[] {"pizza", "cinema", "coffee", "concert", "taxi"}) addWord(w);
    }

    public synchronized String addWord(String word) {
        String id = "mw" + (words.size() + 1);
        words.put(word.toLowerCase(Locale.ROOT), id);
        return id;
    }

    /** Message ids processed so far, in order. */
    public synchronized List<String> processed() { return new ArrayList<String>(processed); }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            Map<String, String> q = new HashMap<String, String>();
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) for (String kv : rq.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            String path = ex.getRequestURI().getPath();
            if (q.getOrDefault("api_key", "").length() == 0) {
                code = 403;
                out = "{\"error\":\"api_key missing\"}";
            } else if (path.equals("/processmessage")) {
                out = process(q).toString();
            } else if (path.startsWith("/mw/")) {
                out = page(path.substring(4));
            } else {
                code = 404;
                out = "{\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            code = 500;
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private synchronized JSONArray process(Map<String, String> q) throws Exception {
        String msg = q.getOrDefault("msg", "");
        String messageId = q.get("message_id");
        processed.add(messageId);
        JSONArray a = new JSONArray();
        Matcher m = Pattern.compile("\\p{L}+").matcher(msg);
        while (m.find()) {
            String id = words.get(m.group().toLowerCase(Locale.ROOT));
            if (id != null) {
                JSONObject match = new JSONObject().put("message_id", messageId).put("start", m.start()).put("end", m.end()).put("match", m.group());
                a.put(new JSONObject().put("id", id).put("url", "mw/" + id).put("words_matched", new JSONArray().put(match)));
            }
        }
        return a;
    }

    private synchronized String page(String id) {
        for (Map.Entry<String, String> e : words.entrySet()) {
            if (e.getValue().equals(id)) return "<html><body><h1>" + e.getKey() + "</h1><p>Offers around " + e.getKey() + ".</p></body></html>";
        }
        return "<html><body>unknown word</body></html>";
    }
}
