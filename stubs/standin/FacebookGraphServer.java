// Stand-in for Facebook's Graph API (graph.facebook.com) and its legacy REST method fql.query, as far as the
// Facebook code of the TalnoRio generation uses them: the sign-in (oauth/authorize, reached by the SDK stand-in's
// authorize), me, me/permissions, the fql queries on thread and message, thread objects with their comments,
// <uid>?fields=installed and POST me/og.likes. Users, friendships, tokens, inbox threads and likes live in memory;
// XmppServer reads users and friends from here and files each chat message into the inbox thread of its two users.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGraphServer {
    public static final int PORT = 18084;
    public static final String URL = "http://127.0.0.1:" + PORT;
    private static FacebookGraphServer running;

    private static final Pattern THREAD_QUERY = Pattern.compile(
            "select thread_id,recipients from thread where folder_id = 0 and (\\d+) in recipients and me\\(\\) in recipients");
    private static final Pattern MESSAGE_QUERY = Pattern.compile(
            "SELECT message_id, thread_id, author_id, body, created_time, attachment, viewer_id FROM message WHERE thread_id = (\\d+)"
            + " AND created_time ([<>])(\\d+) ORDER BY created_time DESC LIMIT (\\d+)");

    static class User {
        final String id, firstName, lastName;
        boolean installed;
        final Set<String> friends = new LinkedHashSet<>();
        User(String id, String firstName, String lastName) { this.id = id; this.firstName = firstName; this.lastName = lastName; }
        String name() { return firstName + " " + lastName; }
    }

    static class Post {
        final String id, author, body;
        final long time;
        Post(String id, String author, String body, long time) { this.id = id; this.author = author; this.body = body; this.time = time; }
    }

    static class InboxThread {
        final String id;
        final List<String> recipients;
        final List<Post> messages = new ArrayList<>();
        InboxThread(String id, List<String> recipients) { this.id = id; this.recipients = recipients; }
    }

    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokenUser = new HashMap<>();
    private final Map<String, Set<String>> tokenScope = new HashMap<>();
    private final Map<String, InboxThread> threads = new LinkedHashMap<>();
    private final Map<String, String> likes = new LinkedHashMap<>();
    private String deviceUser;
    private long nextId = 5000000;

    public static synchronized FacebookGraphServer start() {
        if (running == null) {
            try {
                running = new FacebookGraphServer();
            } catch (IOException e) {
                throw new IllegalStateException("Facebook Graph stand-in cannot listen on " + PORT, e);
            }
        }
        return running;
    }

    private FacebookGraphServer() throws IOException {
        addUser("100001", "Ann", "Example", true);
        addUser("100002", "Ben", "Sample", true);
        addUser("100003", "Cleo", "Test", false);
        addFriends("100001", "100002");
        addFriends("100001", "100003");
        deviceUser = "100001";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void addUser(String id, String firstName, String lastName, boolean installed) {
        User u = new User(id, firstName, lastName);
        u.installed = installed;
        users.put(id, u);
    }

    public synchronized void addFriends(String a, String b) {
        users.get(a).friends.add(b);
        users.get(b).friends.add(a);
    }

    /** The account that is signed in on the device's Facebook login dialog: authorize issues its tokens. */
    public synchronized void setDeviceUser(String id) { deviceUser = id; }

    public synchronized String issueToken(String user, String scope) {
        String token = "fb." + user + "." + UUID.randomUUID().toString().replace("-", "");
        tokenUser.put(token, user);
        tokenScope.put(token, new LinkedHashSet<>(Arrays.asList(scope == null ? new String[0] : scope.split(","))));
        return token;
    }

    public synchronized String userForToken(String token) { return token == null ? null : tokenUser.get(token); }

    public synchronized List<String> friendsOf(String user) {
        User u = users.get(user);
        return u == null ? Collections.<String>emptyList() : new ArrayList<>(u.friends);
    }

    public synchronized String nameOf(String user) {
        User u = users.get(user);
        return u == null ? user : u.name();
    }

    /** Files a chat message into the inbox thread of the two users (created on the first message). */
    public synchronized void addMessage(String from, String to, String body) {
        InboxThread thread = threadOf(from, to);
        if (thread == null) {
            thread = new InboxThread(String.valueOf(nextId++), Arrays.asList(from, to));
            threads.put(thread.id, thread);
        }
        thread.messages.add(new Post(thread.id + "_" + (thread.messages.size() + 1), from, body, System.currentTimeMillis()));
    }

    /** The bodies of the inbox thread of the two users, oldest first. */
    public synchronized List<String> messagesBetween(String a, String b) {
        List<String> bodies = new ArrayList<>();
        InboxThread thread = threadOf(a, b);
        if (thread != null) for (Post p : thread.messages) bodies.add(p.body);
        return bodies;
    }

    /** The objects the user has liked. */
    public synchronized List<String> likesOf(String user) {
        List<String> objects = new ArrayList<>();
        for (String key : likes.keySet()) if (key.startsWith(user + " ")) objects.add(key.substring(user.length() + 1));
        return objects;
    }

    private InboxThread threadOf(String a, String b) {
        for (InboxThread t : threads.values()) {
            if (t.recipients.size() == 2 && t.recipients.contains(a) && t.recipients.contains(b)) return t;
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) params.putAll(parse(new String(readAll(ex.getRequestBody()), "UTF-8")));
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            JSONObject error = new JSONObject();
            Object result;
            synchronized (this) {
                result = answer(path, ex.getRequestMethod(), params, error);
            }
            if (result == null) {
                status = error.optInt("status", 400);
                error.remove("status");
                reply = new JSONObject().put("error", error).toString();
            } else {
                reply = result.toString();
            }
        } catch (JSONException e) {
            status = 500;
            reply = "{\"error\":{\"message\":\"" + e.getMessage() + "\"}}";
        }
        byte[] out = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object answer(String path, String method, Map<String, String> params, JSONObject error) throws JSONException {
        if (path.equals("oauth/authorize")) {
            if (deviceUser == null || !users.containsKey(deviceUser)) return fail(error, 401, 190, "No account is signed in");
            return new JSONObject().put("access_token", issueToken(deviceUser, params.get("scope"))).put("expires_in", 5184000);
        }
        String token = params.get("access_token");
        String me = userForToken(token);
        if (me == null) return fail(error, 400, 190, "Invalid OAuth access token.");
        if (path.equals("me")) return person(users.get(me));
        if (path.equals("me/permissions")) {
            JSONObject granted = new JSONObject();
            for (String p : tokenScope.get(token)) if (p.length() > 0) granted.put(p, 1);
            return new JSONObject().put("data", new JSONArray().put(granted));
        }
        if (path.equals("me/og.likes") && "POST".equals(method)) {
            if (!tokenScope.get(token).contains("publish_actions")) {
                return fail(error, 403, 200, "Requires extended permission: publish_actions");
            }
            String object = params.get("object");
            if (object == null || object.length() == 0) return fail(error, 400, 100, "The parameter object is required");
            if (likes.containsKey(me + " " + object)) return fail(error, 400, 3501, "User is already associated to the object");
            String id = String.valueOf(nextId++);
            likes.put(me + " " + object, id);
            return new JSONObject().put("id", id);
        }
        if (path.equals("method/fql.query")) return fql(me, params.get("query"), error);
        if (threads.containsKey(path)) {
            InboxThread t = threads.get(path);
            if (!t.recipients.contains(me)) return fail(error, 403, 10, "Requires the read_mailbox permission on this thread");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONArray data = new JSONArray();
            for (Post p : t.messages) {
                data.put(new JSONObject().put("id", p.id).put("from", person(users.get(p.author)))
                        .put("message", p.body).put("created_time", format.format(new Date(p.time))));
            }
            return new JSONObject().put("id", t.id).put("comments", new JSONObject().put("data", data));
        }
        User u = users.get(path);
        if (u == null) return fail(error, 404, 803, "Some of the aliases you requested do not exist: " + path);
        if ("installed".equals(params.get("fields"))) return new JSONObject().put("id", u.id).put("installed", u.installed);
        return person(u);
    }

    private Object fql(String me, String query, JSONObject error) throws JSONException {
        JSONArray rows = new JSONArray();
        Matcher m = query == null ? null : THREAD_QUERY.matcher(query.trim());
        if (m != null && m.matches()) {
            for (InboxThread t : threads.values()) {
                if (t.recipients.contains(m.group(1)) && t.recipients.contains(me)) {
                    rows.put(new JSONObject().put("thread_id", t.id).put("recipients", new JSONArray(t.recipients)));
                }
            }
            return rows;
        }
        m = query == null ? null : MESSAGE_QUERY.matcher(query.trim());
        if (m != null && m.matches()) {
            InboxThread t = threads.get(m.group(1));
            if (t == null || !t.recipients.contains(me)) return rows;
            long seconds = Long.parseLong(m.group(3));
            boolean newer = ">".equals(m.group(2));
            int limit = Integer.parseInt(m.group(4));
            for (int i = t.messages.size() - 1; i >= 0 && rows.length() < limit; i--) {
                Post p = t.messages.get(i);
                long created = p.time / 1000;
                if (newer ? created > seconds : created < seconds) {
                    rows.put(new JSONObject().put("message_id", p.id).put("thread_id", t.id).put("author_id", p.author)
                            .put("body", p.body).put("created_time", created).put("attachment", new JSONArray()).put("viewer_id", me));
                }
            }
            return rows;
        }
        return fail(error, 400, 601, "Parser error: unexpected query");
    }

    private static JSONObject person(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("name", u.name()).put("first_name", u.firstName).put("last_name", u.lastName);
    }

    private static Object fail(JSONObject error, int status, int code, String message) throws JSONException {
        error.put("status", status).put("message", message).put("type", "OAuthException").put("code", code);
        return null;
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
