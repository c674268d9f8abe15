// Stand-in for the TalnoRio messaging server (REST API at Config.API_BASE, magic words at Config.getMwBaseUrl()), as far
// as com.talnorio.api uses it: accounts (sign-up with a code written to the log, login by phone, e-mail or Facebook
// token, logout, password reset, phone confirmation by code or call), me and people, friends, blocking, invites,
// address book, conversations and members, messages with attachments, share, SMS/MMS import, places search and magic
// words. People, sessions, conversations, messages, files and places live in memory. Every API request must carry an
// OAuth 1 Authorization header; login and sign-up hand out the session token and secret in the X-OAuth-Token and
// X-OAuth-Token-Secret response headers. Errors are arrays of {"object_type":"error","errorcode":...}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalnoRioServer {
    public static final int PORT = 18082;
    public static final String URL = "http://127.0.0.1:" + PORT;
    private static TalnoRioServer running;

    private static final Map<String, String> MAGIC_WORDS = new LinkedHashMap<>();
    static {
        MAGIC_WORDS.put("pizza", "restaurant");
        MAGIC_WORDS.put("coffee", "restaurant");
        MAGIC_WORDS.put("movie", "cinema");
        MAGIC_WORDS.put("weather", "weather");
        MAGIC_WORDS.put("concert", "music");
    }

    static class Person {
        String id, phone, email, name, username, password, avatarUrl, description, gender, dob, website, country;
        String notificationChannels = "push", pushId, fbToken, pendingPhone, phoneCode, callId;
        long created = System.currentTimeMillis();
        boolean account, imported, phoneConfirmed, emailConfirmed;
        final Set<String> clientSettings = new LinkedHashSet<>(Collections.singletonList("magicwords"));
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> addressBook = new LinkedHashSet<>();
        final Map<String, String> externalIds = new LinkedHashMap<>();
        String displayName() {
            return name != null ? name : username != null ? username : phone != null ? phone : email;
        }
    }

    static class Place {
        final String id, name, location;
        final double lat, lon;
        Place(String id, String name, String location, double lat, double lon) {
            this.id = id; this.name = name; this.location = location; this.lat = lat; this.lon = lon;
        }
    }

    static class Message {
        String id, body, sender, conv, importId;
        long created;
        boolean system;
        String attId, attType, attCaption;
        long attSize;
        Place place;
        final Set<String> hiddenFor = new LinkedHashSet<>();
    }

    static class Conversation {
        String id, topic, owner, iconColor = "blue", settings;
        long created, modified;
        final List<String> members = new ArrayList<>();
        final Set<String> inactive = new LinkedHashSet<>();
        final List<Message> messages = new ArrayList<>();
        final Map<String, Long> lastRead = new HashMap<>();
    }

    /** A call that confirms a phone: it answers "initiating", then "pending", then is done. */
    static class Call {
        String phone, personId, password;
        int polls;
    }

    static class Request {
        String method, path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileTypes = new HashMap<>();
        String json;
        Person me;
        String first(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
        List<String> all(String name) {
            List<String> v = params.get(name);
            return v == null ? Collections.<String>emptyList() : v;
        }
    }

    static class Failure extends RuntimeException {
        final int status;
        final String code, field, value;
        Failure(int status, String code, String field, String value) {
            super(code);
            this.status = status; this.code = code; this.field = field; this.value = value;
        }
    }

    private final HttpServer server;
    private final Map<String, Person> people = new LinkedHashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, Person> pendingSignups = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> codeAttempts = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<Place> places = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final List<String> invites = new ArrayList<>();
    private final Random random = new Random();
    private long nextId = 1000;
    private volatile long delayMs;

    public static synchronized TalnoRioServer start() {
        if (running == null) {
            try {
                running = new TalnoRioServer();
            } catch (IOException e) {
                throw new IllegalStateException("TalnoRio stand-in cannot listen on " + PORT, e);
            }
        }
        return running;
    }

    /** Runs the stand-in on its own until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("TalnoRio stand-in listening on " + URL);
        Thread.currentThread().join();
    }

    private TalnoRioServer() throws IOException {
        addAccount("+14155550101", "ann@example.com", "Ann Example", "secret1");
        addAccount("+14155550102", "ben@example.com", "Ben Sample", "secret2");
        places.add(new Place("p1", "Blue Bottle Coffee", "66 Mint St, San Francisco", 37.7822, -122.4075));
        places.add(new Place("p2", "Golden Gate Pizza", "1101 Polk St, San Francisco", 37.7877, -122.4199));
        places.add(new Place("p3", "Castro Theatre", "429 Castro St, San Francisco", 37.7620, -122.4348));
        places.add(new Place("p4", "Ferry Building", "1 Ferry Building, San Francisco", 37.7955, -122.3937));
        places.add(new Place("p5", "Cafe Central", "Herrengasse 14, Vienna", 48.2104, 16.3655));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "talnorio-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    // ------------------------------------------------------------------ state for tests

    /** Adds a full account; returns its id. */
    public synchronized String addAccount(String phone, String email, String name, String password) {
        Person p = newPerson();
        p.account = true;
        p.username = "user_" + p.id;
        p.phone = phone;
        p.email = email;
        p.name = name;
        p.password = password;
        p.phoneConfirmed = phone != null;
        return p.id;
    }

    /** The last code sent (by SMS or e-mail) to the address, as written to the log. */
    public synchronized String lastCode(String address) {
        return codes.get(address);
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** Ends every session, as a server restart would. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Delay before each API answer (to try timeouts). */
    public void setDelayMs(long ms) {
        delayMs = ms;
    }

    public synchronized String idOf(String phoneOrEmail) {
        Person p = find(phoneOrEmail);
        return p == null ? null : p.id;
    }

    public synchronized JSONObject personJson(String id) throws JSONException {
        Person p = people.get(id);
        return p == null ? null : person(p, p);
    }

    /** Message bodies of a conversation, oldest first. */
    public synchronized List<String> messages(String conversationId) {
        List<String> bodies = new ArrayList<>();
        Conversation c = conversations.get(conversationId);
        if (c != null) for (Message m : c.messages) bodies.add(m.body);
        return bodies;
    }

    /** Ids of the conversations the person is a member of. */
    public synchronized List<String> conversationsOf(String personId) {
        List<String> ids = new ArrayList<>();
        for (Conversation c : conversations.values()) if (c.members.contains(personId)) ids.add(c.id);
        return ids;
    }

    public synchronized List<String> invites() {
        return new ArrayList<>(invites);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        byte[] raw = null;
        String type = "application/json; charset=UTF-8";
        Map<String, String> headers = new LinkedHashMap<>();
        try {
            Request r = read(ex);
            if (!r.path.startsWith("/mw/") && !r.path.startsWith("/files/") && delayMs > 0) {
                Thread.sleep(delayMs);
            }
            synchronized (this) {
                if (r.path.startsWith("/files/")) {
                    String id = r.path.substring("/files/".length());
                    raw = files.get(id);
                    if (raw == null) throw new Failure(404, "ITEM_NOT_FOUND", null, null);
                    type = fileTypes.get(id);
                    reply = null;
                } else if (r.path.startsWith("/mw/")) {
                    reply = magic(r);
                    if (!r.path.equals("/mw/processmessage")) type = "text/html; charset=UTF-8";
                } else {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("oauth_signature=")) {
                        throw new Failure(401, "OAUTH_HEADER_MISSING", null, null);
                    }
                    Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth);
                    if (m.find() && sessions.containsKey(m.group(1))) r.me = people.get(sessions.get(m.group(1))[0]);
                    Object result = api(r, headers);
                    reply = result == null ? "[]" : result.toString();
                }
            }
        } catch (Failure f) {
            status = f.status;
            JSONObject e = new JSONObject();
            try {
                e.put("object_type", "error").put("errorcode", f.code);
                if (f.field != null) e.put("field", f.field).put("value", f.value);
            } catch (JSONException je) {
                throw new IllegalStateException(je);
            }
            reply = new JSONArray().put(e).toString();
        } catch (Exception e) {
            status = 500;
            reply = "[{\"object_type\":\"error\",\"errorcode\":\"SERVER_ERROR\"}]";
            e.printStackTrace();
        }
        byte[] out = raw != null ? raw : reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, List<String>> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8");
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static Request read(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        if (r.path.equals("/mw/render")) {
            // the page URL is put in as it is, so everything after "url=" belongs to it
            String q = ex.getRequestURI().getRawQuery();
            r.params.put("url", Collections.singletonList(q == null ? "" : q.replaceFirst("^url=", "")));
        } else {
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
        }
        byte[] body = readAll(ex.getRequestBody());
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if (ctype == null || body.length == 0) return r;
        if (ctype.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        } else if (ctype.startsWith("multipart/form-data")) {
            String boundary = "--" + ctype.substring(ctype.indexOf("boundary=") + 9);
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) continue;
                String headers = part.substring(0, head);
                String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) continue;
                if (headers.contains("filename=")) {
                    r.files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                    Matcher t = Pattern.compile("Content-Type: (\\S+)").matcher(headers);
                    r.fileTypes.put(name.group(1), t.find() ? t.group(1) : "application/octet-stream");
                } else {
                    String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    r.params.computeIfAbsent(name.group(1), x -> new ArrayList<>()).add(value);
                }
            }
        } else {
            r.json = new String(body, StandardCharsets.UTF_8);
        }
        return r;
    }

    // ------------------------------------------------------------------ API

    private Object api(Request r, Map<String, String> headers) throws JSONException {
        String m = r.method, p = r.path;
        if (p.equals("/account/signup") && m.equals("POST")) return signUp(r, headers);
        if (p.equals("/account/login") && m.equals("POST")) return login(r, headers);
        if (p.equals("/account/forgotpassword") && m.equals("POST")) {
            Person who = find(address(r));
            if (who == null || !who.account) throw new Failure(404, "ITEM_NOT_FOUND", null, null);
            sendCode(address(r), "password reset code");
            return null;
        }
        if (p.equals("/account/resetpassword") && m.equals("POST")) {
            String address = address(r);
            Person who = find(address);
            if (who == null || !who.account) throw new Failure(404, "ITEM_NOT_FOUND", null, null);
            if (codes.get(address) == null || !codes.get(address).equals(r.first("resetcode"))) {
                throw new Failure(403, "INVALID_VALUE", "resetcode", r.first("resetcode"));
            }
            if (!r.first("password").equals(r.first("password_confirmation"))) {
                throw new Failure(400, "INVALID_VALUE", "password_confirmation", "");
            }
            who.password = r.first("password");
            codes.remove(address);
            return null;
        }
        if (p.startsWith("/account/confirm/phone/call/") && m.equals("POST")) {
            Person me = me(r);
            Call call = poll(p.substring("/account/confirm/phone/call/".length()));
            me.phone = call.phone;
            me.phoneConfirmed = true;
            return new JSONArray().put(person(me, me));
        }
        Person me = me(r);
        if (p.equals("/account/logout")) {
            sessions.values().removeIf(s -> s[0].equals(me.id));
            return null;
        }
        if (p.equals("/me")) {
            if (m.equals("PUT")) updateMe(me, r);
            return new JSONArray().put(person(me, me));
        }
        if (p.startsWith("/me/client_settings/")) {
            String setting = p.substring("/me/client_settings/".length());
            if (m.equals("PUT")) me.clientSettings.add(setting); else me.clientSettings.remove(setting);
            return new JSONArray().put(person(me, me));
        }
        if (p.equals("/me/external_ids") && m.equals("PUT")) {
            String token = r.first("token");
            String fbUser = "facebook".equals(r.first("service")) ? FacebookGraphServer.start().userForToken(token) : null;
            me.externalIds.put(r.first("service"), fbUser != null ? fbUser : "fb" + Math.abs(String.valueOf(token).hashCode()));
            if ("facebook".equals(r.first("service"))) me.fbToken = token;
            return null;
        }
        if (p.startsWith("/me/external_ids/") && m.equals("DELETE")) {
            me.externalIds.remove(p.substring("/me/external_ids/".length()));
            return null;
        }
        if (p.startsWith("/people/")) return new JSONArray().put(person(other(p.substring(8)), me));
        if (p.equals("/me/events")) return new JSONArray();
        if (p.equals("/me/addressbook") && m.equals("POST")) return addressBook(me, new JSONObject(r.json));
        if (p.equals("/me/friends")) return page(persons(friends(me, "true".equals(r.first("include_blocked"))), me), r);
        if (p.startsWith("/me/friends/")) {
            Person f = other(p.substring("/me/friends/".length()));
            if (!friends(me, true).contains(f)) throw new Failure(404, "ITEM_NOT_FOUND", null, null);
            return new JSONArray().put(person(f, me));
        }
        if (p.equals("/me/external_friends/facebook")) {
            List<Person> fb = new ArrayList<>();
            for (Person f : friends(me, false)) if (f.externalIds.containsKey("facebook")) fb.add(f);
            JSONArray list = persons(fb, me);
            // The user's Facebook friends (Graph stand-in) not listed yet: members linked to them, else Facebook identities.
            FacebookGraphServer graph = FacebookGraphServer.start();
            for (String uid : graph.friendsOf(String.valueOf(graph.userForToken(me.fbToken)))) {
                Person member = null;
                for (Person q : people.values()) if (uid.equals(q.externalIds.get("facebook"))) member = q;
                if (member != null && !fb.contains(member)) list.put(person(member, me));
                else if (member == null && "true".equals(r.first("include_all_external_friends"))) list.put(new JSONObject().put("display_name", graph.nameOf(uid)).put("external_ids",
                        new JSONArray().put(new JSONObject().put("service", "facebook").put("userid", uid).put("name", graph.nameOf(uid)))));
            }
            return page(list, r);
        }
        if (p.equals("/me/invite_friends") && m.equals("POST")) return invite(new JSONObject(r.json));
        if (p.equals("/me/blocked")) {
            if (m.equals("POST")) {
                for (String id : r.all("user_id")) me.blocked.add(other(id).id);
                return null;
            }
            JSONArray list = new JSONArray();
            for (String id : me.blocked) list.put(brief(people.get(id)));
            return page(list, r);
        }
        if (p.startsWith("/me/blocked/") && m.equals("DELETE")) {
            me.blocked.remove(other(p.substring("/me/blocked/".length())).id);
            return null;
        }
        if (p.equals("/search/places")) return searchPlaces(r);
        if (p.equals("/importconversation") && m.equals("POST")) return importConversation(me, r);
        if (p.equals("/messages/import") && m.equals("POST")) return importMessages(me, r);
        if (p.startsWith("/conversations")) return conversations(me, r);
        throw new Failure(404, "ITEM_NOT_FOUND", null, null);
    }

    private Person me(Request r) {
        if (r.me == null) throw new Failure(401, "UNAUTHORIZED", null, null);
        return r.me;
    }

    private Person other(String id) {
        Person p = people.get(id);
        // people are named by id or by their login (username)
        for (Person q : people.values()) if (p == null && id.equals(q.username)) p = q;
        if (p == null) throw new Failure(404, "ITEM_NOT_FOUND", "user_id", id);
        return p;
    }

    private Person newPerson() {
        Person p = new Person();
        p.id = String.valueOf(nextId++);
        people.put(p.id, p);
        return p;
    }

    private Person find(String phoneOrEmail) {
        if (phoneOrEmail == null) return null;
        for (Person p : people.values()) {
            if (number(phoneOrEmail).equals(number(p.phone)) || phoneOrEmail.equalsIgnoreCase(String.valueOf(p.email))) return p;
        }
        return null;
    }

    /** A phone number as it is matched: its digits, with the leading + ("+1 303-555-0100" is "+13035550100"). */
    private static String number(String phone) {
        return phone == null ? null : phone.replaceAll("(?!^\\+)\\D", "");
    }

    private static String address(Request r) {
        return r.first("email") != null ? r.first("email") : r.first("phone");
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private void sendCode(String address, String what) {
        sendCode(address, what, 4);
    }

    private void sendCode(String address, String what, int digits) {
        String code = String.format("%0" + digits + "d", random.nextInt((int) Math.pow(10, digits)));
        codes.put(address, code);
        String line = "TalnoRio stand-in: " + what + " for " + address + ": " + code;
        log.add(line);
        System.out.println(line);
    }

    private void startSession(Person p, Map<String, String> headers) {
        String token = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new String[] { p.id, secret });
        headers.put("X-OAuth-Token", token);
        headers.put("X-OAuth-Token-Secret", secret);
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 4) throw new Failure(400, "INVALID_VALUE", "password", "");
    }

    private static void checkPhone(String phone) {
        if (!phone.matches("\\+[0-9]{6,15}")) throw new Failure(400, "INVALID_COUNTRY", "phone", phone);
    }

    private static void checkEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "INVALID_EMAIL", "email", email);
    }

    private Call poll(String callId) {
        Call call = calls.get(callId);
        if (call == null) throw new Failure(404, "ITEM_NOT_FOUND", null, null);
        call.polls++;
        if (call.polls == 1) throw new Failure(400, "initiating", null, null);
        if (call.polls == 2) throw new Failure(400, "pending", null, null);
        calls.remove(callId);
        return call;
    }

    private String startCall(String phone, String personId, String password) {
        Call call = new Call();
        call.phone = phone;
        call.personId = personId;
        call.password = password;
        String id = "call" + newId();
        calls.put(id, call);
        log.add("TalnoRio stand-in: calling " + phone + " (" + id + ")");
        return id;
    }

    private Object signUp(Request r, Map<String, String> headers) throws JSONException {
        String phone = r.first("phone"), email = r.first("email"), password = r.first("password");
        String fb = r.first("facebook_access_token");
        Person p;
        if (r.first("call_confirmation_id") != null) {
            Call call = poll(r.first("call_confirmation_id"));
            p = find(call.phone);
            if (p == null) p = newPerson();
            p.account = true;
            p.phone = call.phone;
            p.phoneConfirmed = true;
            p.password = call.password;
        } else if (fb != null) {
            p = null;
            String fbUser = FacebookGraphServer.start().userForToken(fb);
            for (Person q : people.values()) if (fb.equals(q.fbToken) || fbUser != null && fbUser.equals(q.externalIds.get("facebook"))) p = q;
            if (p == null) {
                p = newPerson();
                p.account = true;
                p.fbToken = fb;
                p.name = fbUser != null ? FacebookGraphServer.start().nameOf(fbUser) : "Facebook user " + p.id;
                p.externalIds.put("facebook", fbUser != null ? fbUser : "fb" + Math.abs(fb.hashCode()));
            }
        } else if ("phone".equals(r.first("confirm_phone_via"))) {
            checkPhone(phone);
            Person existing = find(phone);
            if (existing != null && existing.account) throw new Failure(400, "ITEM_EXISTS", "phone", phone);
            JSONObject reply = new JSONObject().put("id", "").put("phone", phone)
                    .put("call_confirmation_id", startCall(phone, null, password));
            return new JSONArray().put(reply);
        } else if (phone == null && email == null) {
            p = newPerson();
            p.account = true;
            p.username = "user_" + p.id;
        } else {
            if (phone != null) checkPhone(phone);
            if (email != null) checkEmail(email);
            Person existing = find(phone != null ? phone : email);
            if (existing != null && existing.account) {
                throw new Failure(400, "ITEM_EXISTS", phone != null ? "phone" : "email", phone != null ? phone : email);
            }
            String address = phone != null ? phone : email;
            String code = r.first("authenticationcode");
            if (phone != null && code == null) {
                // first step: the code goes out by SMS, the account waits for it
                checkPassword(password);
                Person pending = new Person();
                pending.phone = phone;
                pending.email = email;
                pending.name = r.first("name");
                pending.password = password;
                pendingSignups.put(phone, pending);
                codeAttempts.remove(phone);
                sendCode(phone, "sign-up code");
                return new JSONArray().put(new JSONObject().put("id", "").put("phone", phone));
            }
            if (code != null) {
                int attempts = codeAttempts.merge(address, 1, Integer::sum);
                if (attempts > 3) throw new Failure(400, "tooManyAttempts", null, null);
                if (!code.equals(codes.get(address))) throw new Failure(400, "invalidValue", "authenticationcode", code);
                codes.remove(address);
            }
            checkPassword(password);
            Person pending = pendingSignups.remove(address);
            p = existing != null ? existing : newPerson();
            p.account = true;
            p.imported = false;
            p.phone = phone;
            p.email = email;
            p.name = r.first("name") != null ? r.first("name") : pending != null ? pending.name : null;
            p.password = password;
            p.phoneConfirmed = phone != null && code != null;
        }
        startSession(p, headers);
        return new JSONArray().put(person(p, p));
    }

    private Object login(Request r, Map<String, String> headers) throws JSONException {
        Person p;
        String fb = r.first("facebook_access_token");
        if (fb != null) {
            p = null;
            String fbUser = FacebookGraphServer.start().userForToken(fb);
            for (Person q : people.values()) if (fb.equals(q.fbToken) || fbUser != null && fbUser.equals(q.externalIds.get("facebook"))) p = q;
            if (p == null) throw new Failure(400, "NO_MATCHING_LM_USER_FOUND_FOR_FACEBOOK_ID", null, null);
            p.fbToken = fb;
        } else {
            p = find(address(r));
            if (p == null || !p.account) throw new Failure(404, "ITEM_NOT_FOUND", null, null);
            if (p.password == null || !p.password.equals(r.first("password"))) throw new Failure(401, "UNAUTHORIZED", null, null);
        }
        startSession(p, headers);
        return new JSONArray().put(person(p, p));
    }

    private void updateMe(Person me, Request r) throws JSONException {
        String code = r.first("phone_confirmation_code");
        if (code != null) {
            if (me.pendingPhone == null || !code.equals(codes.get(me.pendingPhone))) {
                throw new Failure(400, "PHONE_CONFIRMATION_FAILED", "phone_confirmation_code", code);
            }
            codes.remove(me.pendingPhone);
            me.phone = me.pendingPhone;
            me.pendingPhone = null;
            me.phoneConfirmed = true;
        }
        String phone = r.first("phone");
        if (phone != null && !phone.equals(me.phone)) {
            checkPhone(phone);
            Person other = find(phone);
            if (other != null && other.account && other != me) throw new Failure(400, "ITEM_EXISTS", "phone", phone);
            me.pendingPhone = phone;
            if ("phone".equals(r.first("confirm_phone_via"))) me.callId = startCall(phone, me.id, me.password);
            else sendCode(phone, "phone confirmation code", 5); // the app reads five digits from this SMS
        }
        String email = r.first("email");
        if (email != null && !email.equalsIgnoreCase(String.valueOf(me.email))) {
            checkEmail(email);
            Person other = find(email);
            if (other != null && other != me) throw new Failure(400, "ITEM_EXISTS", "email", email);
            me.email = email;
            me.emailConfirmed = false;
        }
        if (r.first("password") != null) {
            checkPassword(r.first("password"));
            me.password = r.first("password");
        }
        if (r.first("name") != null) me.name = r.first("name");
        if (r.first("username") != null) me.username = r.first("username");
        if (r.first("description") != null) me.description = r.first("description");
        if (r.first("gender") != null) me.gender = r.first("gender");
        if (r.first("dob") != null) me.dob = r.first("dob");
        if (r.first("website") != null) me.website = r.first("website");
        if (r.first("country") != null) me.country = r.first("country");
        if (r.first("notification_channels") != null) me.notificationChannels = r.first("notification_channels");
        if (r.first("push_notificationid") != null) me.pushId = r.first("push_notificationid");
        if (r.files.containsKey("avatar")) me.avatarUrl = store(r.files.get("avatar"), r.fileTypes.get("avatar"));
    }

    private String store(byte[] data, String type) {
        String id = newId();
        files.put(id, data);
        fileTypes.put(id, type);
        return URL + "/files/" + id;
    }

    private JSONObject brief(Person p) throws JSONException {
        return new JSONObject().put("id", p.id).put("createdon", p.created).put("display_name", p.displayName())
                .put("avatar_url", p.avatarUrl == null ? JSONObject.NULL : p.avatarUrl)
                .put("username", p.username == null ? JSONObject.NULL : p.username).put("free_messaging", p.account);
    }

    private JSONObject person(Person p, Person viewer) throws JSONException {
        JSONObject o = brief(p);
        o.put("name", p.name == null ? JSONObject.NULL : p.name).put("phone", p.phone == null ? JSONObject.NULL : p.phone)
                .put("email", p.email == null ? JSONObject.NULL : p.email).put("isimported", p.imported)
                .put("isblocked", viewer.blocked.contains(p.id)).put("last_activeon", p.created);
        if (p.description != null) o.put("description", p.description);
        if (p.gender != null) o.put("gender", p.gender);
        if (p.dob != null) o.put("dob", p.dob);
        if (p.website != null) o.put("website", p.website);
        if (p.country != null) o.put("country", p.country);
        JSONArray ext = new JSONArray();
        for (Map.Entry<String, String> e : p.externalIds.entrySet()) {
            ext.put(new JSONObject().put("service", e.getKey()).put("userid", e.getValue()).put("name", p.displayName()));
        }
        if (ext.length() > 0) o.put("external_ids", ext);
        if (p == viewer) {
            o.put("notification_channels", p.notificationChannels).put("client_settings", String.join(",", p.clientSettings))
                    .put("phone_confirmed", p.phoneConfirmed ? 1 : 0).put("email_confirmed", p.emailConfirmed ? 1 : 0);
            if (p.callId != null) o.put("call_confirmation_id", p.callId);
        } else if (friends(viewer, true).contains(p)) {
            o.put("relationship", "friend");
        }
        return o;
    }

    private JSONArray persons(List<Person> list, Person viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (Person p : list) a.put(person(p, viewer));
        return a;
    }

    private static JSONArray page(JSONArray all, Request r) throws JSONException {
        int offset = r.first("offset") == null ? 0 : Math.max(0, Integer.parseInt(r.first("offset")));
        int limit = r.first("limit") == null ? all.length() : Integer.parseInt(r.first("limit"));
        if (limit < 0) limit = all.length();
        JSONArray a = new JSONArray();
        for (int i = offset; i < all.length() && a.length() < limit; i++) a.put(all.get(i));
        return a;
    }

    /** People in a conversation with me or in my address book. */
    private List<Person> friends(Person me, boolean includeBlocked) {
        Set<Person> set = new LinkedHashSet<>();
        for (Conversation c : conversations.values()) {
            if (c.members.contains(me.id)) for (String id : c.members) set.add(people.get(id));
        }
        for (String address : me.addressBook) set.add(find(address));
        set.remove(null);
        set.remove(me);
        List<Person> list = new ArrayList<>();
        for (Person p : set) if (includeBlocked || !me.blocked.contains(p.id)) list.add(p);
        return list;
    }

    private Object addressBook(Person me, JSONObject body) throws JSONException {
        JSONArray contacts = body.optJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            JSONArray phones = c.optJSONArray("phone");
            for (int j = 0; phones != null && j < phones.length(); j++) {
                String phone = phones.getJSONObject(j).getString("phone");
                Person p = find(phone);
                if (p == null) {
                    p = newPerson();
                    p.phone = phone;
                    p.imported = true;
                    p.name = c.optString("name", null);
                }
                me.addressBook.add(phone);
            }
            JSONArray emails = c.optJSONArray("email");
            for (int j = 0; emails != null && j < emails.length(); j++) me.addressBook.add(emails.getJSONObject(j).getString("email"));
        }
        return new JSONArray();
    }

    private Object invite(JSONObject body) throws JSONException {
        JSONArray failed = new JSONArray();
        for (String kind : new String[] { "phone", "email" }) {
            JSONArray list = body.optJSONArray(kind);
            for (int i = 0; list != null && i < list.length(); i++) {
                String address = list.getString(i);
                boolean ok = kind.equals("phone") ? address.matches("\\+?[0-9]{6,15}") : address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
                if (ok) {
                    invites.add(address);
                    log.add("TalnoRio stand-in: invitation sent to " + address);
                } else {
                    failed.put(address);
                }
            }
        }
        return new JSONObject().put("failed", failed);
    }

    private Object searchPlaces(Request r) throws JSONException {
        String filter = r.first("filter");
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            if (filter == null || p.name.toLowerCase(Locale.US).contains(filter.toLowerCase(Locale.US))) found.add(p);
        }
        if (r.first("latitude") != null && r.first("longitude") != null) {
            double lat = Double.parseDouble(r.first("latitude")), lon = Double.parseDouble(r.first("longitude"));
            found.sort((a, b) -> Double.compare(Math.hypot(a.lat - lat, a.lon - lon), Math.hypot(b.lat - lat, b.lon - lon)));
        }
        JSONArray a = new JSONArray();
        for (Place p : found) a.put(place(p));
        return page(a, r);
    }

    private static JSONObject place(Place p) throws JSONException {
        return new JSONObject().put("id", p.id).put("name", p.name).put("display_location", p.location)
                .put("latitude", p.lat).put("longitude", p.lon);
    }

    // ------------------------------------------------------------------ conversations and messages

    private Object conversations(Person me, Request r) throws JSONException {
        String[] parts = r.path.substring(1).split("/");
        String m = r.method;
        if (parts.length == 1) {
            if (m.equals("POST")) {
                Conversation c = newConversation(me, recipients(me, r));
                if (r.first("topic") != null) c.topic = r.first("topic");
                if (r.first("icon_color") != null) c.iconColor = r.first("icon_color");
                if (r.first("body") != null || r.first("place_id") != null || r.files.containsKey("attachment")) addMessage(c, me, r);
                return new JSONArray().put(conversation(c, me));
            }
            String filter = String.valueOf(r.first("filter"));
            long since = r.first("since") == null ? -1 : Long.parseLong(r.first("since"));
            List<Conversation> list = new ArrayList<>();
            for (Conversation c : conversations.values()) {
                if (!c.members.contains(me.id) || (c.inactive.contains(me.id) && !filter.contains("inactive")) || c.modified < since) continue;
                list.add(c);
            }
            list.sort((a, b) -> Long.compare(b.modified, a.modified));
            JSONArray a = new JSONArray();
            for (Conversation c : list) a.put(conversation(c, me));
            return page(a, r);
        }
        Conversation c = conversations.get(parts[1]);
        if (c == null || !c.members.contains(me.id)) throw new Failure(404, "ITEM_NOT_FOUND", null, null);
        if (parts.length == 2) {
            if (m.equals("PUT")) {
                if (r.first("topic") != null) c.topic = r.first("topic");
                if (r.first("icon_color") != null) c.iconColor = r.first("icon_color");
                if (r.first("settings") != null) c.settings = r.first("settings");
                if (!"false".equals(r.first("update_modifiedon"))) c.modified = System.currentTimeMillis();
            } else if (m.equals("DELETE")) {
                if (!me.id.equals(c.owner)) throw new Failure(403, "NOT_OWNER", null, null);
                conversations.remove(c.id);
                return null;
            }
            return new JSONArray().put(conversation(c, me));
        }
        if (parts[2].equals("members")) {
            if (m.equals("DELETE")) {
                systemMessage(c, me.displayName() + " left the conversation");
                if ("true".equals(r.first("delete_messages"))) c.members.remove(me.id); else c.inactive.add(me.id);
                return null;
            }
            List<Person> added = recipients(me, r);
            if (c.members.size() <= 2) {
                List<Person> all = new ArrayList<>();
                for (String id : c.members) if (!id.equals(me.id)) all.add(people.get(id));
                all.addAll(added);
                c = newConversation(me, all);
            } else {
                for (Person p : added) if (!c.members.contains(p.id)) c.members.add(p.id);
            }
            systemMessage(c, me.displayName() + " added people");
            return new JSONArray().put(conversation(c, me));
        }
        if (parts.length == 3) {
            if (m.equals("POST")) return new JSONArray().put(message(addMessage(c, me, r)));
            long since = r.first("since") == null ? -1 : Long.parseLong(r.first("since"));
            long before = r.first("before") == null ? Long.MAX_VALUE : Long.parseLong(r.first("before"));
            List<Message> list = new ArrayList<>();
            for (Message msg : c.messages) {
                if (msg.created > since && msg.created <= before && !msg.hiddenFor.contains(me.id)) list.add(msg);
            }
            if (since == -1) Collections.reverse(list);
            c.lastRead.put(me.id, System.currentTimeMillis());
            JSONArray a = new JSONArray();
            for (Message msg : list) a.put(message(msg));
            return page(a, r);
        }
        Message msg = null;
        for (Message x : c.messages) if (x.id.equals(parts[3])) msg = x;
        if (msg == null || msg.hiddenFor.contains(me.id)) throw new Failure(404, "ITEM_NOT_FOUND", null, null);
        if (m.equals("DELETE")) {
            if ("true".equals(r.first("global"))) {
                if (!msg.sender.equals(me.id)) throw new Failure(403, "NOT_SENDER", null, null);
                c.messages.remove(msg);
            } else {
                msg.hiddenFor.add(me.id);
            }
            return new JSONArray().put(new JSONObject().put("succeeded", new JSONArray().put(msg.id)));
        }
        if (m.equals("POST")) {
            Conversation target = conversations.get(r.first("target_conversation_id"));
            if (target == null && r.first("target_conversation_id") != null) throw new Failure(404, "ITEM_NOT_FOUND", null, null);
            if (target == null) {
                log.add("TalnoRio stand-in: message " + msg.id + " shared on " + r.first("share_channel"));
                return new JSONArray().put(message(msg));
            }
            Message copy = newMessage(target, me, r.first("body") != null ? r.first("body") : msg.body);
            copy.attId = msg.attId;
            copy.attType = msg.attType;
            copy.attCaption = msg.attCaption;
            copy.attSize = msg.attSize;
            copy.place = msg.place;
            return new JSONArray().put(message(copy));
        }
        return new JSONArray().put(message(msg));
    }

    private List<Person> recipients(Person me, Request r) {
        List<Person> list = new ArrayList<>();
        for (String id : r.all("user_id")) list.add(other(id));
        for (String email : r.all("email")) {
            Person p = find(email);
            if (p == null || !p.account) throw new Failure(400, "ITEM_NOT_FOUND", "email", email);
            list.add(p);
        }
        for (String phone : r.all("phone")) list.add(byPhone(phone));
        for (Person p : list) {
            if (p.blocked.contains(me.id)) throw new Failure(403, "BLOCKED", "user_id", p.id);
        }
        return list;
    }

    private Person byPhone(String phone) {
        checkPhone(phone);
        Person p = find(phone);
        if (p == null) {
            p = newPerson();
            p.phone = phone;
        }
        return p;
    }

    private Conversation newConversation(Person owner, List<Person> others) {
        Conversation c = new Conversation();
        c.id = newId();
        c.owner = owner.id;
        c.created = c.modified = System.currentTimeMillis();
        c.members.add(owner.id);
        for (Person p : others) if (!c.members.contains(p.id)) c.members.add(p.id);
        conversations.put(c.id, c);
        return c;
    }

    private Message newMessage(Conversation c, Person sender, String body) {
        Message msg = new Message();
        msg.id = newId();
        msg.body = body;
        msg.sender = sender.id;
        msg.conv = c.id;
        msg.created = Math.max(System.currentTimeMillis(), c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).created + 1);
        c.messages.add(msg);
        c.modified = msg.created;
        c.inactive.clear();
        c.lastRead.put(sender.id, msg.created);
        return msg;
    }

    private void systemMessage(Conversation c, String text) {
        Message msg = newMessage(c, people.get(c.owner), text);
        msg.system = true;
    }

    private Message addMessage(Conversation c, Person me, Request r) {
        Message msg = newMessage(c, me, r.first("body"));
        if (r.first("place_id") != null) {
            for (Place p : places) if (p.id.equals(r.first("place_id"))) msg.place = p;
        }
        if (r.files.containsKey("attachment")) {
            String type = r.first("type") != null ? r.first("type") : r.fileTypes.get("attachment");
            msg.attId = store(r.files.get("attachment"), type).substring((URL + "/files/").length());
            msg.attType = type;
            msg.attCaption = r.first("caption");
            msg.attSize = r.files.get("attachment").length;
        }
        return msg;
    }

    private JSONObject message(Message msg) throws JSONException {
        Conversation c = conversations.get(msg.conv);
        JSONObject o = new JSONObject().put("id", msg.id).put("createdon", msg.created).put("body", msg.body == null ? JSONObject.NULL : msg.body)
                .put("sender", brief(people.get(msg.sender))).put("is_system_message", msg.system)
                .put("conversation", new JSONObject().put("id", msg.conv).put("owner_id", c.owner)
                        .put("topic", c.topic == null ? JSONObject.NULL : c.topic).put("icon_color", c.iconColor));
        if (msg.attId != null) o.put("attachment", attachment(msg));
        if (msg.place != null) o.put("place", place(msg.place));
        return o;
    }

    private static JSONObject attachment(Message msg) throws JSONException {
        String url = URL + "/files/" + msg.attId;
        return new JSONObject().put("id", msg.attId).put("createdon", msg.created).put("message_id", msg.id)
                .put("caption", msg.attCaption == null ? "" : msg.attCaption).put("type", msg.attType).put("url", url)
                .put("thumbnail_url", url).put("size", msg.attSize).put("comment_count", 0);
    }

    private JSONObject conversation(Conversation c, Person viewer) throws JSONException {
        long read = c.lastRead.containsKey(viewer.id) ? c.lastRead.get(viewer.id) : 0;
        int unread = 0, unreadAttachments = 0;
        Message last = null;
        JSONArray lastAttachments = new JSONArray();
        for (Message msg : c.messages) {
            if (msg.hiddenFor.contains(viewer.id)) continue;
            if (msg.created > read && !msg.sender.equals(viewer.id)) {
                unread++;
                if (msg.attId != null) unreadAttachments++;
            }
            if (msg.attId != null) lastAttachments.put(attachment(msg));
            last = msg;
        }
        JSONArray members = new JSONArray();
        for (String id : c.members) members.put(brief(people.get(id)));
        JSONObject o = new JSONObject().put("id", c.id).put("createdon", c.created).put("modifiedon", c.modified)
                .put("topic", c.topic == null ? JSONObject.NULL : c.topic).put("owner_id", c.owner).put("icon_color", c.iconColor)
                .put("new_messages", unread).put("new_attachments", unreadAttachments).put("member_count", c.members.size())
                .put("members", members).put("last_attachments", lastAttachments)
                .put("inactive", c.inactive.contains(viewer.id) ? 1 : 0);
        if (c.members.size() > 2) o.put("type", "group");
        if (c.settings != null) o.put("settings", c.settings);
        if (last != null) o.put("last_message", message(last));
        return o;
    }

    private Conversation conversationWith(Person me, Person other) {
        for (Conversation c : conversations.values()) {
            if (c.members.size() == 2 && c.members.contains(me.id) && c.members.contains(other.id)) return c;
        }
        return newConversation(me, Collections.singletonList(other));
    }

    private Object importConversation(Person me, Request r) throws JSONException {
        Person other = r.first("phone[contactcode][]") != null ? byPhone(r.first("phone[contactcode][]")) : other(r.first("user_id[contactcode][]"));
        Conversation c = conversationWith(me, other);
        for (int i = 0; r.first("message[" + i + "]") != null; i++) newMessage(c, me, r.first("message[" + i + "]"));
        return new JSONArray().put(conversation(c, me));
    }

    /** SMS as JSON ({"messages":[...]}, an array or one message) or one MMS as a multipart form. */
    private Object importMessages(Person me, Request r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (r.json == null) {
            JSONObject one = new JSONObject();
            for (String k : r.params.keySet()) one.put(k, r.first(k));
            list.add(one);
        } else {
            Object parsed = r.json.trim().startsWith("[") ? new JSONArray(r.json) : new JSONObject(r.json);
            JSONArray a = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).optJSONArray("messages");
            if (a == null) list.add((JSONObject) parsed);
            for (int i = 0; a != null && i < a.length(); i++) list.add(a.getJSONObject(i));
        }
        JSONArray result = new JSONArray();
        for (JSONObject sms : list) {
            Person other = byPhone(sms.getString("address"));
            Conversation c = conversationWith(me, other);
            String importId = sms.optString("message_id", null);
            Message found = null;
            for (Message x : c.messages) if (importId != null && importId.equals(x.importId)) found = x;
            if (found == null) {
                boolean byMe = sms.optBoolean("sent_by_me", false) || "1".equals(sms.optString("sent_by_me"));
                found = newMessage(c, byMe ? me : other, sms.optString("body", null));
                found.importId = importId;
                if (sms.has("createdon")) found.created = sms.getLong("createdon");
                if (r.files.containsKey("attachment")) {
                    String type = sms.optString("type", r.fileTypes.get("attachment"));
                    found.attId = store(r.files.get("attachment"), type).substring((URL + "/files/").length());
                    found.attType = type;
                    found.attSize = r.files.get("attachment").length;
                }
            }
            result.put(message(found));
        }
        return result;
    }

    // ------------------------------------------------------------------ magic words

    private String magic(Request r) throws JSONException {
        if (r.path.equals("/mw/processmessage")) {
            String msg = String.valueOf(r.first("msg"));
            JSONArray matched = new JSONArray();
            String firstWord = null;
            Matcher words = Pattern.compile("[A-Za-z]+").matcher(msg);
            while (words.find()) {
                String w = words.group().toLowerCase(Locale.US);
                if (MAGIC_WORDS.containsKey(w)) {
                    if (firstWord == null) firstWord = w;
                    matched.put(new JSONObject().put("index", words.start()).put("match", words.group()));
                }
            }
            if (firstWord == null) return "[]";
            return new JSONArray().put(new JSONObject().put("url", URL + "/mw/page?word=" + firstWord)
                    .put("model", MAGIC_WORDS.get(firstWord)).put("words_matched", matched)).toString();
        }
        if (r.path.equals("/mw/page")) {
            String word = String.valueOf(r.first("word"));
            StringBuilder html = new StringBuilder("<html><body><h1>" + word + "</h1><ul>");
            for (Place p : places) {
                if (MAGIC_WORDS.get(word) != null && p.name.toLowerCase(Locale.US).contains(word)) html.append("<li>").append(p.name).append("</li>");
            }
            return html.append("</ul></body></html>").toString();
        }
        if (r.path.equals("/mw/render")) {
            String url = r.first("url");
            return "<html><body><a href=\"" + url + "\">" + url + "</a><iframe src=\"" + url + "\"></iframe></body></html>";
        }
        throw new Failure(404, "ITEM_NOT_FOUND", null, null);
    }
}
