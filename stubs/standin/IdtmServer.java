// Stand-in for the Presto "idtm" REST server (meta-data idtm_server_url): accounts with confirmation codes (written to
// the log instead of an SMS), OAuth-style login tokens, conversations, members, messages, file uploads, delivery methods,
// external customer data, place search over its own places, push tokens and the FAQ and terms pages. In memory, on 127.0.0.1:18080; uploads are
// PUT to https://127.0.0.1:18443 (the client insists on https there) with a self-signed certificate made by keytool.
// Pushes the real server would send through GCM are recorded per user (pushes()) for a test to deliver as the broadcast
// PushBroadcastReceiver reads. The push socket (meta-data idtm_push_socket, 127.0.0.1:18085) speaks PushSocketConnection's
// protocol and carries the events GCM has no names for: text messages to relay by SMS to members without the app,
// and the end of an SMS import.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdtmServer {
    public static final int PORT = 18080;
    public static final int UPLOAD_PORT = 18443;
    public static final int PUSH_PORT = 18085;
    private static final Logger LOG = Logger.getLogger("standin.IdtmServer");
    private static IdtmServer running;

    /** A registered phone number (confirmed after its code) or a number only named as a conversation member. */
    public static class Account {
        public final String id = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        public final String msisdn;
        public String password, firstName, lastName, avatarUrl, pushToken, code, pendingPassword;
        public boolean confirmed;
        public long modifiedAt = now();
        public final List<String> friends = new ArrayList<String>();
        public final List<JSONObject> imported = new ArrayList<JSONObject>();

        Account(String msisdn) { this.msisdn = msisdn; }
    }

    public static class Conversation {
        public final String id = UUID.randomUUID().toString();
        public String topic, ownerId, avatarUrl;
        public boolean group;
        public long createdAt = now(), modifiedAt = createdAt;
        public final List<String> members = new ArrayList<String>();
        public final Map<String, Long> lastRead = new HashMap<String, Long>();
        public final List<JSONObject> messages = new ArrayList<JSONObject>();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final Map<String, Map<String, Map<String, String>>> externalData = new HashMap<String, Map<String, Map<String, String>>>();
    private final List<JSONObject> places = new ArrayList<JSONObject>();
    private final Map<String, List<String>> pushes = new HashMap<String, List<String>>();
    /** Socket events ("P<id>,<json>") per account id, kept until the device acknowledges them. */
    private final Map<String, List<String>> socketEvents = new HashMap<String, List<String>>();
    /** The push socket of each account's logged-in device, and the session token that encrypts what goes out on it. */
    private final Map<String, DataOutputStream> pushSockets = new HashMap<String, DataOutputStream>();
    private final Map<String, String> pushSecrets = new HashMap<String, String>();
    private KeyPair pushKeys;
    private int socketEventId;
    private final SecureRandom random = new SecureRandom();
    private static final AtomicLong clock = new AtomicLong();

    public static synchronized IdtmServer start() {
        if (running == null) {
            try {
                IdtmServer s = new IdtmServer();
                s.listen();
                running = s;
            } catch (Exception e) {
                throw new IllegalStateException("IdtmServer could not start", e);
            }
        }
        return running;
    }

    /** Strictly increasing milliseconds, so "since" queries never miss an update made in the same millisecond. */
    static long now() {
        long t = System.currentTimeMillis();
        return clock.updateAndGet(prev -> Math.max(prev + 1, t));
    }

    private IdtmServer() {
        addPlace("Central Station", "Stationsplein 1, Amsterdam", 52.3791, 4.9003);
        addPlace("Rijksmuseum", "Museumstraat 1, Amsterdam", 52.3600, 4.8852);
        addPlace("Vondelpark", "Vondelpark, Amsterdam", 52.3580, 4.8686);
        addPlace("Erasmus Bridge", "Erasmusbrug, Rotterdam", 51.9094, 4.4868);
    }

    private void listen() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", UPLOAD_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.start();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        pushKeys = gen.generateKeyPair();
        final ServerSocket push = new ServerSocket(PUSH_PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = push.accept();
                    Thread t = new Thread(() -> servePushSocket(socket), "idtm-push-socket");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                LOG.warning("idtm push socket: " + e);
            }
        }, "idtm-push-accept");
        accept.setDaemon(true);
        accept.start();
        LOG.info("idtm stand-in on http://127.0.0.1:" + PORT + "/ (uploads https://127.0.0.1:" + UPLOAD_PORT + "/)");
    }

    /**
     * Makes a self-signed certificate for 127.0.0.1 with the JDK's keytool and lets this JVM's https clients trust it
     * besides the usual authorities (the device trusting the upload host).
     */
    private SSLContext sslContext() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("idtm").toFile();
        File ks = new File(dir, "upload.p12");
        char[] pass = "standin".toCharArray();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "upload", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);

        final X509Certificate own = (X509Certificate) store.getCertificate("upload");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        final X509TrustManager system = (X509TrustManager) tmf.getTrustManagers()[0];
        X509TrustManager both = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) throws java.security.cert.CertificateException { system.checkClientTrusted(chain, type); }
            public void checkServerTrusted(X509Certificate[] chain, String type) throws java.security.cert.CertificateException {
                if (!chain[0].equals(own)) system.checkServerTrusted(chain, type);
            }
            public X509Certificate[] getAcceptedIssuers() { return system.getAcceptedIssuers(); }
        };
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[] {both}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return server;
    }

    // ---- state for tests ------------------------------------------------------------------------------------------

    /** The last confirmation code "sent by SMS" to this number (it is written to the log). */
    public synchronized String lastCode(String msisdn) {
        Account a = accounts.get(msisdn);
        return a == null ? null : a.code;
    }

    /** Creates a confirmed account, as a finished signup would. */
    public synchronized Account addAccount(String msisdn, String password, String firstName, String lastName) {
        Account a = account(msisdn);
        a.password = password;
        a.firstName = firstName;
        a.lastName = lastName;
        a.confirmed = true;
        return a;
    }

    public synchronized Account account(String msisdn) {
        Account a = accounts.get(msisdn);
        if (a == null) {
            a = new Account(msisdn);
            accounts.put(msisdn, a);
        }
        return a;
    }

    public synchronized Account findAccount(String msisdn) { return accounts.get(msisdn); }

    public synchronized List<Conversation> conversationsOf(String msisdn) {
        List<Conversation> l = new ArrayList<Conversation>();
        Account a = accounts.get(msisdn);
        for (Conversation c : conversations.values()) if (a != null && c.members.contains(a.id)) l.add(c);
        return l;
    }

    public synchronized Conversation conversation(String id) { return conversations.get(id); }

    /** Makes every token issued so far invalid, as an expired session. */
    public synchronized void expireTokens() { tokens.clear(); }

    public synchronized void putExternalData(String externalId, String msisdn, Map<String, String> data) {
        Map<String, Map<String, String>> m = externalData.get(externalId);
        if (m == null) externalData.put(externalId, m = new HashMap<String, Map<String, String>>());
        m.put(msisdn, data);
    }

    public synchronized byte[] upload(String objectUrl) { return uploads.get(objectUrl.substring(objectUrl.lastIndexOf('/') + 1)); }

    /** Takes the pushes recorded for this account, oldest first: each is the JSON of the GCM "meta_data" extra. */
    public synchronized List<String> takePushes(String msisdn) {
        Account a = accounts.get(msisdn);
        List<String> l = a == null ? null : pushes.remove(a.id);
        return l == null ? new ArrayList<String>() : l;
    }

    /** Creates a conversation as the given account would (another phone starting it), with pushes to the members. */
    public synchronized Conversation startConversation(String ownerMsisdn, String topic, String... memberMsisdns) throws Exception {
        JSONArray contacts = new JSONArray();
        for (String msisdn : memberMsisdns) contacts.put(new JSONObject().put("msisdn", msisdn));
        return conversations.get(createConversation(accounts.get(ownerMsisdn), new JSONObject().put("topic", topic).put("contacts", contacts)).getString("id"));
    }

    /** Posts a message as the given member (another phone sending), with the push the other members get. */
    public synchronized JSONObject postMessage(String conversationId, String senderMsisdn, String body) throws Exception {
        return addMessage(conversations.get(conversationId), accounts.get(senderMsisdn), new JSONObject().put("body", body));
    }

    private void addPlace(String name, String address, double lat, double lng) {
        try {
            places.add(new JSONObject().put("id", "p" + places.size()).put("name", name).put("address", address)
                    .put("lat", lat).put("lng", lng).put("reference", "ref-" + name.toLowerCase().replace(' ', '-')));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- http ---------------------------------------------------------------------------------------------------

    private static class Reply extends Exception {
        final int code;
        final String body;
        Reply(int code, String body) { super(body); this.code = code; this.body = body; }
    }

    private static Reply error(int code, String error, String message) {
        try {
            return new Reply(code, new JSONObject().put("error", error).put("message", message).toString());
        } catch (JSONException e) {
            return new Reply(500, "{}");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String contentType = "application/json";
        try {
            String path = ex.getRequestURI().getRawPath();
            List<String> seg = new ArrayList<String>();
            for (String s : path.split("/")) if (s.length() > 0) seg.add(URLDecoder.decode(s, "UTF-8"));
            Map<String, String> query = new HashMap<String, String>();
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) for (String kv : rq.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Object result;
            synchronized (this) {
                if (seg.size() == 2 && seg.get(0).equals("uploads")) {
                    result = uploadFile(ex.getRequestMethod(), seg.get(1), body);
                } else {
                    result = route(ex.getRequestMethod(), seg, query, body, ex.getRequestHeaders().getFirst("Authorization"),
                            ex.getRequestHeaders().getFirst("grant_type"));
                }
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
                contentType = "application/octet-stream";
            } else {
                out = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
                if (String.valueOf(result).startsWith("<html>")) contentType = "text/html; charset=UTF-8";
            }
        } catch (Reply r) {
            code = r.code;
            out = r.body.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.warning("idtm stand-in: " + e);
            code = 500;
            out = ("{\"error\":\"server_error\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Object uploadFile(String method, String name, byte[] body) throws Reply {
        if (method.equals("PUT")) {
            uploads.put(name, body);
            return "{}";
        }
        byte[] data = uploads.get(name);
        if (data == null) throw error(404, "not_found", name);
        return data;
    }

    private Object route(String m, List<String> s, Map<String, String> q, byte[] raw, String auth, String grantType) throws Exception {
        JSONObject in = raw.length > 0 ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        String first = s.isEmpty() ? "" : s.get(0);
        int n = s.size();
        if (n == 1 && m.equals("GET") && (first.equals("faq") || first.equals("terms"))) {
            return "<html><body><h1>Presto " + (first.equals("faq") ? "FAQ" : "terms of use") + "</h1></body></html>";
        }
        if (first.equals("account")) {
            if (n == 2 && s.get(1).equals("login") && m.equals("POST")) {
                if (!"password".equals(grantType)) throw error(400, "unsupported_grant_type", "grant_type must be password");
                return login(in);
            }
            if (n == 2 && s.get(1).equals("signup") && m.equals("POST")) return signup(in);
            if (n == 2 && s.get(1).equals("confirm") && m.equals("POST")) return confirm(in);
            if (n == 2 && s.get(1).equals("resetpassword") && m.equals("POST")) return resetPassword(in);
            if (n == 3 && s.get(2).equals("exists")) {
                Account a = accounts.get(s.get(1));
                return new JSONObject().put("exists", a != null && a.confirmed);
            }
            if (n == 3 && s.get(2).equals("confirmationmethod")) return new JSONObject().put("confirmation_via", "sms");
            Account me = authorize(auth);
            if (n == 2 && s.get(1).equals("logout")) {
                tokens.values().removeIf(id -> id.equals(me.id));
                return new JSONObject().put("status", "ok");
            }
            if (n == 2 && s.get(1).equals("me")) {
                if (m.equals("GET")) return user(me);
                if (m.equals("DELETE")) {
                    deleteAccount(me);
                    return "{}";
                }
                if (in.has("password")) me.password = in.getString("password");
                if (in.has("firstname") || in.has("lastname")) {
                    me.firstName = in.optString("firstname", null);
                    me.lastName = in.optString("lastname", null);
                }
                if (in.has("avatar_url")) me.avatarUrl = in.getString("avatar_url");
                me.modifiedAt = now();
                JSONObject profile = new JSONObject().put("id", me.id).put("firstname", me.firstName).put("lastname", me.lastName).put("avatar_url", me.avatarUrl);
                for (String id : contactsOf(me)) push(id, new JSONObject().put("type", "profilemodified").put("profile", profile));
                return user(me);
            }
            if (n == 2 && s.get(1).equals("pushtoken")) {
                me.pushToken = in.getString("push_token");
                return "{}";
            }
            if (n == 2 && s.get(1).equals("friends")) {
                me.friends.addAll(Arrays.asList(in.getString("msisdn").split(",")));
                return "{}";
            }
        } else if (first.equals("conversations")) {
            Account me = authorize(auth);
            if (n == 1 && m.equals("GET")) return listConversations(me, q);
            if (n == 1 && m.equals("POST")) return createConversation(me, in);
            if (n == 2 && s.get(1).equals("messages") && m.equals("POST")) {
                JSONArray msgs = in.getJSONArray("messages");
                for (int i = 0; i < msgs.length(); i++) {
                    me.imported.add(msgs.getJSONObject(i));
                    fileImported(me, msgs.getJSONObject(i));
                }
                socketPush(me, new JSONObject().put("event_type", "messagesimported"), new JSONObject());
                return "{}";
            }
            Conversation c = member(me, s.get(1));
            if (n == 2) {
                if (m.equals("GET")) return conversation(me, c);
                if (m.equals("DELETE")) {
                    conversations.remove(c.id);
                    for (String id : c.members) if (!id.equals(me.id)) push(id, new JSONObject().put("type", "conversationdeleted").put("conversation_id", c.id));
                    return "{}";
                }
                if (in.has("topic")) c.topic = in.getString("topic");
                if (in.has("avatar_url")) c.avatarUrl = in.getString("avatar_url");
                c.modifiedAt = now();
                notifyMembers(c, me, new JSONObject().put("type", "conversationmodified").put("conversation_id", c.id));
                return conversation(me, c);
            }
            if (s.get(2).equals("members")) {
                if (n == 3 && m.equals("POST")) {
                    addMembers(c, in.getJSONArray("contacts"));
                    c.modifiedAt = now();
                    notifyMembers(c, me, new JSONObject().put("type", "conversationjoin").put("conversation_id", c.id));
                    return conversation(me, c);
                }
                if (n == 4 && s.get(3).equals("me") && m.equals("DELETE")) {
                    c.members.remove(me.id);
                    c.modifiedAt = now();
                    notifyMembers(c, me, new JSONObject().put("type", "conversationleave").put("conversation_id", c.id).put("profile_id", me.id));
                    return "{}";
                }
                if (n == 4) {
                    JSONArray a = new JSONArray();
                    for (String id : s.get(3).split(",")) {
                        Account other = byId(id);
                        if (other != null) a.put(contact(other));
                    }
                    return a;
                }
            }
            if (s.get(2).equals("messages")) {
                if (n == 3 && m.equals("GET")) return messages(me, c, q);
                if (n == 3 && m.equals("POST")) return addMessage(c, me, in);
                if (n == 4 && m.equals("DELETE")) {
                    JSONObject msg = find(c, s.get(3));
                    c.messages.remove(msg);
                    notifyMembers(c, me, new JSONObject().put("type", "messagedeleted").put("id", msg.getString("id")));
                    return "{}";
                }
            }
        } else if (first.equals("system") && n == 3 && s.get(1).equals("upload")) {
            authorize(auth);
            String name = UUID.randomUUID() + "." + q.get("extension");
            return new JSONObject().put("upload_url", "https://127.0.0.1:" + UPLOAD_PORT + "/uploads/" + name)
                    .put("object_url", "http://127.0.0.1:" + PORT + "/uploads/" + name);
        } else if (first.equals("profile") && n >= 3) {
            authorize(auth);
            if (s.get(1).equals("contacts")) {
                JSONArray a = new JSONArray();
                for (String id : s.get(2).split(",")) {
                    Account other = byId(id);
                    if (other != null) a.put(contact(other));
                }
                return a;
            }
            if (s.get(1).equals("external") && n == 4) {
                Map<String, Map<String, String>> data = externalData.get(s.get(2));
                JSONObject o = new JSONObject();
                for (String msisdn : s.get(3).split(",")) {
                    Map<String, String> d = data == null ? null : data.get(msisdn);
                    o.put(msisdn, d == null ? JSONObject.NULL : new JSONObject(d));
                }
                return o;
            }
            if (n == 3 && s.get(2).equals("deliverymethod")) {
                JSONObject o = new JSONObject();
                for (String msisdn : s.get(1).split(",")) {
                    Account a = accounts.get(msisdn);
                    o.put(msisdn, a != null && a.confirmed ? "ip" : msisdn.matches("\\+[1-9][0-9]{6,14}") ? "sms" : "unknown");
                }
                return o;
            }
        } else if (first.equals("search") && n >= 2 && s.get(1).equals("places")) {
            authorize(auth);
            if (n == 3) {
                for (JSONObject p : places) if (p.getString("reference").equals(s.get(2))) return p;
                throw error(404, "not_found", "no place " + s.get(2));
            }
            return searchPlaces(q);
        }
        throw error(404, "not_found", m + " " + s);
    }

    // ---- accounts -------------------------------------------------------------------------------------------------

    private Account authorize(String auth) throws Reply {
        String id = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        Account a = id == null ? null : byId(id);
        if (a == null) throw error(400, "invalid_grant", "The access token is invalid or has expired");
        return a;
    }

    private Account byId(String id) {
        for (Account a : accounts.values()) if (a.id.equals(id)) return a;
        return null;
    }

    private String issueToken(Account a) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, a.id);
        return t;
    }

    private void checkClient(JSONObject in) throws Reply {
        if (in.optString("consumer_key", "").length() == 0) throw error(400, "invalid_client", "consumer_key missing");
    }

    private JSONObject login(JSONObject in) throws Exception {
        checkClient(in);
        Account a = accounts.get(in.optString("username"));
        if (a == null || !a.confirmed || a.password == null || !a.password.equals(in.optString("password"))) {
            throw error(400, "invalid_grant", "Wrong phone number or password");
        }
        return new JSONObject().put("access_token", issueToken(a));
    }

    private JSONObject signup(JSONObject in) throws Exception {
        checkClient(in);
        String msisdn = in.getString("msisdn");
        if (!msisdn.matches("\\+[1-9][0-9]{6,14}")) throw error(400, "invalid_msisdn", "Not an E.164 number: " + msisdn);
        Account a = account(msisdn);
        a.pendingPassword = in.optString("password", null);
        sendCode(a, "s");
        return confirmData(a, "signup");
    }

    private JSONObject resetPassword(JSONObject in) throws Exception {
        Account a = accounts.get(in.getString("msisdn"));
        if (a == null || !a.confirmed) throw error(404, "not_found", "No account for " + in.getString("msisdn"));
        a.pendingPassword = in.optString("password", null);
        sendCode(a, "p");
        return confirmData(a, "reset_password");
    }

    private void sendCode(Account a, String kind) {
        a.code = String.valueOf(1000 + random.nextInt(9000));
        LOG.info("SMS to " + a.msisdn + ": your code is #" + kind + a.code);
    }

    private JSONObject confirmData(Account a, String type) throws JSONException {
        return new JSONObject().put("msisdn", a.msisdn).put("status", "pending").put("confirmation_via", "sms").put("confirmation_type", type);
    }

    private JSONObject confirm(JSONObject in) throws Exception {
        checkClient(in);
        Account a = accounts.get(in.getString("msisdn"));
        if (a == null || a.code == null || !a.code.equals(in.optString("verification_code"))) {
            throw error(400, "invalid_code", "Wrong verification code");
        }
        a.code = null;
        a.confirmed = true;
        String password = in.optString("password", a.pendingPassword);
        if (password != null) a.password = password;
        a.modifiedAt = now();
        return new JSONObject().put("access_token", issueToken(a));
    }

    private void deleteAccount(Account me) throws JSONException {
        for (String id : contactsOf(me)) push(id, new JSONObject().put("type", "profilemodified")
                .put("profile", new JSONObject().put("id", me.id)));
        for (Conversation c : new ArrayList<Conversation>(conversations.values())) c.members.remove(me.id);
        tokens.values().removeIf(id -> id.equals(me.id));
        accounts.remove(me.msisdn);
    }

    private List<String> contactsOf(Account me) {
        List<String> ids = new ArrayList<String>();
        for (Conversation c : conversations.values()) {
            if (c.members.contains(me.id)) for (String id : c.members) if (!id.equals(me.id) && !ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    private JSONObject user(Account a) throws JSONException {
        return new JSONObject().put("id", a.id).put("msisdn", a.msisdn).put("firstname", a.firstName)
                .put("lastname", a.lastName).put("avatar_url", a.avatarUrl);
    }

    private JSONObject contact(Account a) throws JSONException {
        return user(a).put("modified_at", a.modifiedAt);
    }

    // ---- conversations --------------------------------------------------------------------------------------------

    private Conversation member(Account me, String id) throws Reply {
        Conversation c = conversations.get(id);
        if (c == null) throw error(404, "not_found", "No conversation " + id);
        if (!c.members.contains(me.id)) throw error(400, "not_member", "Not a member of " + id);
        return c;
    }

    private void addMembers(Conversation c, JSONArray contacts) throws Exception {
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject o = contacts.getJSONObject(i);
            String msisdn = o.getString("msisdn");
            if (!msisdn.matches("\\+[1-9][0-9]{6,14}")) throw error(400, "invalid_msisdn", "Not an E.164 number: " + msisdn);
            Account a = account(msisdn);
            if (a.firstName == null && !a.confirmed) {
                a.firstName = o.optString("firstname", null);
                a.lastName = o.optString("lastname", null);
            }
            if (!c.members.contains(a.id)) c.members.add(a.id);
        }
        c.group = c.members.size() > 2;
    }

    private JSONObject createConversation(Account me, JSONObject in) throws Exception {
        Conversation c = new Conversation();
        c.ownerId = me.id;
        c.topic = in.optString("topic", null);
        c.members.add(me.id);
        addMembers(c, in.getJSONArray("contacts"));
        conversations.put(c.id, c);
        c.messages.add(new JSONObject().put("id", UUID.randomUUID().toString()).put("conversation_id", c.id)
                .put("created_at", c.createdAt).put("message_type", "conversationcreated").put("body", "conversation created"));
        notifyMembers(c, me, new JSONObject().put("type", "conversationcreated").put("conversation_id", c.id));
        return conversation(me, c);
    }

    private JSONObject conversation(Account me, Conversation c) throws JSONException {
        Long read = c.lastRead.get(me.id);
        int unread = 0;
        for (JSONObject msg : c.messages) {
            if (!me.id.equals(msg.optString("sender_id")) && msg.getLong("created_at") > (read == null ? 0 : read)) unread++;
        }
        JSONObject o = new JSONObject().put("id", c.id).put("topic", c.topic).put("owner_id", c.ownerId)
                .put("type", c.group ? "group" : "single").put("created_at", c.createdAt).put("modified_at", c.modifiedAt)
                .put("unread_count", unread).put("lastreadon", read == null ? 0 : read).put("avatar_url", c.avatarUrl)
                .put("members", new JSONArray(c.members));
        if (!c.messages.isEmpty()) o.put("latest_message", view(me, c.messages.get(c.messages.size() - 1)));
        return o;
    }

    private JSONArray listConversations(Account me, Map<String, String> q) throws JSONException {
        long since = Long.parseLong(q.getOrDefault("since", "-1"));
        long before = Long.parseLong(q.getOrDefault("before", "-1"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "0"));
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        List<Conversation> l = new ArrayList<Conversation>();
        for (Conversation c : conversations.values()) {
            if (c.members.contains(me.id) && (since < 0 || c.modifiedAt > since) && (before < 0 || c.modifiedAt < before)) l.add(c);
        }
        Collections.sort(l, (a, b) -> Long.compare(b.modifiedAt, a.modifiedAt));
        JSONArray a = new JSONArray();
        for (int i = offset; i < l.size() && (limit <= 0 || i < offset + limit); i++) a.put(conversation(me, l.get(i)));
        return a;
    }

    // ---- messages -------------------------------------------------------------------------------------------------

    private JSONObject view(Account me, JSONObject msg) throws JSONException {
        JSONObject o = new JSONObject(msg.toString());
        if (!msg.has("message_type")) o.put("status", me.id.equals(msg.optString("sender_id")) ? "sent" : "received");
        return o;
    }

    private JSONObject find(Conversation c, String id) throws Reply, JSONException {
        for (JSONObject msg : c.messages) if (msg.getString("id").equals(id)) return msg;
        throw error(404, "not_found", "No message " + id);
    }

    private JSONArray messages(Account me, Conversation c, Map<String, String> q) throws JSONException {
        long since = Long.parseLong(q.getOrDefault("since", "-1"));
        long before = Long.parseLong(q.getOrDefault("before", "-1"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "0"));
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject msg : c.messages) {
            long t = msg.getLong("created_at");
            if ((since < 0 || t > since) && (before < 0 || t < before)) l.add(msg);
        }
        // paging forward from "since" gives the oldest of the range first; otherwise the newest come first
        if (since < 0) Collections.reverse(l);
        if (limit > 0 && l.size() > limit) l = l.subList(0, limit);
        if (!"true".equals(q.get("skip_inbox_update"))) c.lastRead.put(me.id, now());
        JSONArray a = new JSONArray();
        for (JSONObject msg : l) a.put(view(me, msg));
        return a;
    }

    private JSONObject addMessage(Conversation c, Account sender, JSONObject in) throws Exception {
        JSONObject msg = new JSONObject().put("id", UUID.randomUUID().toString()).put("conversation_id", c.id)
                .put("sender_id", sender.id).put("owner_id", sender.id).put("created_at", now());
        if (in.has("attachment")) {
            JSONObject att = in.getJSONObject("attachment");
            if (att.getString("content_type").startsWith("x-idtm/place")) att.put("reference", att.getString("url"));
            msg.put("attachment", att);
        } else {
            String body = in.optString("body", "");
            if (body.length() == 0) throw error(400, "invalid_body", "body cannot be empty");
            msg.put("body", body);
        }
        c.messages.add(msg);
        c.modifiedAt = msg.getLong("created_at");
        notifyMembers(c, sender, new JSONObject().put("type", "messagenew").put("message", new JSONObject()
                .put("conversation_id", c.id).put("id", msg.getString("id")).put("sender_id", sender.id).put("created_at", msg.getLong("created_at"))));
        // a member without the app (delivery method sms) gets the text by SMS, sent by the sender's phone
        for (String id : c.members) {
            Account a = byId(id);
            if (msg.has("body") && a != null && !a.confirmed) {
                socketPush(sender, new JSONObject().put("event_type", "remotemessage").put("recipientid", a.id).put("recipient_phone", a.msisdn)
                        .put("conversationid", c.id).put("createdon", msg.getLong("created_at")), new JSONObject().put("alert", msg.getString("body")));
            }
        }
        return view(sender, msg);
    }

    /** Files an imported SMS into the user's conversation with its number (a new one if they have none), in time order. */
    private void fileImported(Account me, JSONObject sms) throws JSONException {
        if (!sms.getString("msisdn").matches("\\+[1-9][0-9]{6,14}")) return;
        Account other = account(sms.getString("msisdn"));
        Conversation c = null;
        for (Conversation k : conversations.values()) {
            if (!k.group && k.members.size() == 2 && k.members.contains(me.id) && k.members.contains(other.id)) c = k;
        }
        if (c == null) {
            c = new Conversation();
            c.ownerId = me.id;
            c.members.add(me.id);
            c.members.add(other.id);
            conversations.put(c.id, c);
        }
        String from = sms.getBoolean("sent_by_me") ? me.id : other.id;
        long at = sms.getLong("created_at");
        int i = c.messages.size();
        while (i > 0 && c.messages.get(i - 1).getLong("created_at") > at) i--;
        c.messages.add(i, new JSONObject().put("id", UUID.randomUUID().toString()).put("conversation_id", c.id)
                .put("sender_id", from).put("owner_id", from).put("created_at", at).put("body", sms.getString("body")));
        c.modifiedAt = now();
    }

    // ---- places, pushes -------------------------------------------------------------------------------------------

    private JSONArray searchPlaces(Map<String, String> q) throws JSONException {
        final double lat = Double.parseDouble(q.getOrDefault("lat", "0"));
        final double lng = Double.parseDouble(q.getOrDefault("lng", "0"));
        String query = q.getOrDefault("query", "").toLowerCase();
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject p : places) {
            if (query.length() == 0 || p.getString("name").toLowerCase().contains(query) || p.getString("address").toLowerCase().contains(query)) l.add(p);
        }
        Collections.sort(l, (a, b) -> Double.compare(distance(a, lat, lng), distance(b, lat, lng)));
        return new JSONArray(l);
    }

    private static double distance(JSONObject p, double lat, double lng) {
        double dLat = p.optDouble("lat") - lat, dLng = (p.optDouble("lng") - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    private void notifyMembers(Conversation c, Account from, JSONObject event) {
        for (String id : c.members) if (!id.equals(from.id)) push(id, event);
    }

    private void push(String accountId, JSONObject event) {
        Account a = byId(accountId);
        if (a == null || a.pushToken == null) return;
        List<String> l = pushes.get(accountId);
        if (l == null) pushes.put(accountId, l = new ArrayList<String>());
        l.add(event.toString());
    }

    // ---- push socket ----------------------------------------------------------------------------------------------

    /**
     * One device on the push socket. Each packet is a 2-byte length and its bytes: "H" is answered with the RSA public
     * key (modulus, then exponent); "L" + RSA("<msisdn> <session token> 3 <udid>") logs in, answered with "OK" and the
     * events not yet acknowledged; "A" + RSA("<id>") acknowledges an event; "K" keeps the connection alive. What goes
     * out after the key is encrypted with the session token.
     */
    private void servePushSocket(Socket socket) {
        String accountId = null;
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] p = new byte[in.readShort()];
                in.readFully(p);
                if (p[0] == 'H') {
                    RSAPublicKey key = (RSAPublicKey) pushKeys.getPublic();
                    writePacket(out, key.getModulus().toByteArray());
                    writePacket(out, key.getPublicExponent().toByteArray());
                } else if (p[0] == 'L' || p[0] == 'A') {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, pushKeys.getPrivate());
                    String text = new String(rsa.doFinal(p, 1, p.length - 1), StandardCharsets.UTF_8);
                    synchronized (this) {
                        if (p[0] == 'A' && accountId != null) {
                            socketEvents(accountId).removeIf(e -> e.startsWith("P" + text + ","));
                        } else if (p[0] == 'L') {
                            String[] f = text.split(" ");
                            Account a = byId(tokens.get(f[1]));
                            if (a == null || !a.msisdn.equals(f[0])) {
                                writeEncrypted(out, f[1], "E invalid session");
                                return;
                            }
                            accountId = a.id;
                            pushSockets.put(accountId, out);
                            pushSecrets.put(accountId, f[1]);
                            writeEncrypted(out, f[1], "OK");
                            for (String e : socketEvents(accountId)) writeEncrypted(out, f[1], e);
                        }
                    }
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // the device went away or sent what it cannot have sent
        } finally {
            synchronized (this) {
                if (accountId != null && pushSockets.get(accountId) == out) pushSockets.remove(accountId);
            }
            try { socket.close(); } catch (IOException e) { /* closed already */ }
        }
    }

    private List<String> socketEvents(String accountId) {
        List<String> l = socketEvents.get(accountId);
        if (l == null) socketEvents.put(accountId, l = new ArrayList<String>());
        return l;
    }

    /** Queues an event for the account's device and sends it at once when the device is on the push socket. */
    private void socketPush(Account a, JSONObject bk, JSONObject aps) throws JSONException {
        String event = "P" + (++socketEventId) + "," + new JSONObject().put("bk", bk.put("newmessages", 0)
                .put("originating_applicationid", "idtm")).put("aps", aps);
        socketEvents(a.id).add(event);
        DataOutputStream out = pushSockets.get(a.id);
        if (out == null) return;
        try {
            writeEncrypted(out, pushSecrets.get(a.id), event);
        } catch (IOException | GeneralSecurityException e) {
            pushSockets.remove(a.id);
        }
    }

    /** Base64 of PBEWithMD5AndDES (zero salt, 19 iterations) with the session token as the pass phrase. */
    private static void writeEncrypted(DataOutputStream out, String secret, String text) throws IOException, GeneralSecurityException {
        Cipher des = Cipher.getInstance("PBEWithMD5AndDES");
        des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(secret.toCharArray())),
                new PBEParameterSpec(new byte[8], 19));
        writePacket(out, Base64.getEncoder().encode(des.doFinal(text.getBytes(StandardCharsets.UTF_8))));
    }

    private static void writePacket(DataOutputStream out, byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
        out.flush();
    }
}
