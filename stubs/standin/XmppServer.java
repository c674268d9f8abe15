// Stand-in for Facebook's chat server (chat.facebook.com:5222): a compact XMPP server on plain sockets that speaks what
// a Smack 3 client needs: stream (no TLS offered), SASL X-FACEBOOK-PLATFORM checked against the tokens of
// FacebookGraphServer, resource binding, session, the roster (the user's friends there), presence between online
// friends and chat messages between connected users. Each message with a body is also filed into the two users'
// inbox thread on FacebookGraphServer. Jabber ids are -<uid>@chat.facebook.com.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppServer {
    public static final int PORT = 15222;
    public static final String DOMAIN = "chat.facebook.com";
    private static XmppServer running;

    private final ServerSocket socket;
    private final FacebookGraphServer graph;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();

    public static synchronized XmppServer start() {
        if (running == null) {
            try {
                running = new XmppServer(FacebookGraphServer.start());
            } catch (IOException e) {
                throw new IllegalStateException("XMPP stand-in cannot listen on " + PORT, e);
            }
        }
        return running;
    }

    private XmppServer(FacebookGraphServer graph) throws IOException {
        this.graph = graph;
        socket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Session s = new Session(socket.accept());
                    Thread t = new Thread(s::run, "xmpp-session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xmpp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Facebook user ids with an available session. */
    public List<String> onlineUsers() {
        List<String> ids = new ArrayList<>();
        for (Session s : sessions) if (s.available && !ids.contains(s.user)) ids.add(s.user);
        return ids;
    }

    /** Delivered messages as "from->to: body", oldest first. */
    public List<String> messageLog() { return new ArrayList<>(log); }

    public static String jid(String user) { return "-" + user + "@" + DOMAIN; }

    private static String userOf(String jid) {
        if (jid == null || !jid.startsWith("-") || jid.indexOf('@') < 0) return null;
        return jid.substring(1, jid.indexOf('@'));
    }

    /** A parsed element: name without prefix, attributes, text and children. */
    static class Element {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Element> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        Element(String name) { this.name = name.substring(name.indexOf(':') + 1); }
        Element child(String n) {
            for (Element c : children) if (c.name.equals(n)) return c;
            return null;
        }
        String toXml() {
            StringBuilder b = new StringBuilder("<").append(name);
            for (Map.Entry<String, String> a : attrs.entrySet()) b.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            if (children.isEmpty() && text.length() == 0) return b.append("/>").toString();
            b.append('>').append(esc(text.toString()));
            for (Element c : children) b.append(c.toXml());
            return b.append("</").append(name).append('>').toString();
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            if (end < 0) { b.append(c); continue; }
            String e = s.substring(i + 1, end);
            if (e.equals("lt")) b.append('<');
            else if (e.equals("gt")) b.append('>');
            else if (e.equals("amp")) b.append('&');
            else if (e.equals("quot")) b.append('"');
            else if (e.equals("apos")) b.append('\'');
            else if (e.startsWith("#x")) b.appendCodePoint(Integer.parseInt(e.substring(2), 16));
            else if (e.startsWith("#")) b.appendCodePoint(Integer.parseInt(e.substring(1)));
            i = end;
        }
        return b.toString();
    }

    class Session {
        final Socket s;
        final BufferedReader in;
        final OutputStream out;
        String user, resource, nonce;
        boolean available;

        Session(Socket s) throws IOException {
            this.s = s;
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            out = s.getOutputStream();
        }

        String fullJid() { return jid(user) + "/" + resource; }

        synchronized void send(String xml) {
            try {
                out.write(xml.getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void run() {
            List<Element> open = new ArrayList<>();
            try {
                StringBuilder text = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0) {
                    if (c != '<') { text.append((char) c); continue; }
                    if (!open.isEmpty()) open.get(open.size() - 1).text.append(unesc(text.toString()));
                    text.setLength(0);
                    String tag = readTag();
                    if (tag.startsWith("?") || tag.startsWith("!")) continue;
                    if (tag.startsWith("/")) {
                        if (open.isEmpty()) break; // </stream:stream>
                        Element done = open.remove(open.size() - 1);
                        if (open.isEmpty()) stanza(done);
                        continue;
                    }
                    boolean empty = tag.endsWith("/");
                    Element e = parseTag(empty ? tag.substring(0, tag.length() - 1) : tag);
                    if (e.name.equals("stream") && open.isEmpty()) { openStream(); continue; }
                    if (!open.isEmpty()) open.get(open.size() - 1).children.add(e);
                    if (!empty) open.add(e);
                    else if (open.isEmpty()) stanza(e);
                }
            } catch (IOException | RuntimeException e) {
                // the client went away
            }
            close();
        }

        String readTag() throws IOException {
            StringBuilder b = new StringBuilder();
            char quote = 0;
            int c;
            while ((c = in.read()) >= 0) {
                if (quote == 0 && c == '>') return b.toString().trim();
                if (c == '"' || c == '\'') quote = quote == 0 ? (char) c : (quote == c ? 0 : quote);
                b.append((char) c);
            }
            throw new IOException("stream ended");
        }

        Element parseTag(String tag) {
            int i = 0;
            while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) i++;
            Element e = new Element(tag.substring(0, i));
            while (i < tag.length()) {
                int eq = tag.indexOf('=', i);
                if (eq < 0) break;
                String name = tag.substring(i, eq).trim();
                char q = tag.charAt(eq + 1);
                int end = tag.indexOf(q, eq + 2);
                e.attrs.put(name, unesc(tag.substring(eq + 2, end)));
                i = end + 1;
            }
            return e;
        }

        void openStream() {
            StringBuilder b = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" "
                    + "xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"" + DOMAIN + "\" id=\""
                    + UUID.randomUUID().toString().substring(0, 8) + "\" version=\"1.0\"><stream:features>");
            if (user == null) {
                b.append("<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>");
            } else {
                b.append("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
            }
            send(b.append("</stream:features>").toString());
        }

        void stanza(Element e) throws IOException {
            String sasl = "urn:ietf:params:xml:ns:xmpp-sasl";
            if (e.name.equals("auth")) {
                if (!"X-FACEBOOK-PLATFORM".equals(e.attrs.get("mechanism"))) {
                    send("<failure xmlns=\"" + sasl + "\"><invalid-mechanism/></failure>");
                    return;
                }
                nonce = UUID.randomUUID().toString().replace("-", "");
                String challenge = "version=1&method=auth.xmpp_login&nonce=" + nonce;
                send("<challenge xmlns=\"" + sasl + "\">" + Base64.getEncoder().encodeToString(challenge.getBytes("UTF-8")) + "</challenge>");
            } else if (e.name.equals("response")) {
                Map<String, String> values = new HashMap<>();
                for (String pair : new String(Base64.getDecoder().decode(e.text.toString().trim()), "UTF-8").split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) values.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
                String who = graph.userForToken(values.get("access_token"));
                if (who == null || nonce == null || !nonce.equals(values.get("nonce")) || !"auth.xmpp_login".equals(values.get("method"))
                        || values.get("api_key") == null || values.get("api_key").isEmpty()) {
                    send("<failure xmlns=\"" + sasl + "\"><not-authorized/></failure>");
                    return;
                }
                user = who;
                send("<success xmlns=\"" + sasl + "\"/>");
            } else if (user == null) {
                send("<stream:error><not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
                close();
            } else if (e.name.equals("iq")) {
                iq(e);
            } else if (e.name.equals("presence")) {
                presence(e);
            } else if (e.name.equals("message")) {
                message(e);
            }
        }

        void iq(Element e) {
            String id = e.attrs.get("id");
            String head = "<iq type=\"result\" id=\"" + esc(String.valueOf(id)) + "\"" + (resource != null ? " to=\"" + esc(fullJid()) + "\"" : "") + ">";
            Element bind = e.child("bind");
            Element query = e.child("query");
            if (bind != null) {
                Element r = bind.child("resource");
                resource = r != null && r.text.length() > 0 ? r.text.toString() : "Smack";
                sessions.add(this);
                send(head + "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + esc(fullJid()) + "</jid></bind></iq>");
            } else if (e.child("session") != null) {
                send(head + "</iq>");
            } else if (query != null && "jabber:iq:roster".equals(query.attrs.get("xmlns")) && "get".equals(e.attrs.get("type"))) {
                StringBuilder b = new StringBuilder(head).append("<query xmlns=\"jabber:iq:roster\">");
                for (String friend : graph.friendsOf(user)) {
                    b.append("<item jid=\"").append(jid(friend)).append("\" name=\"").append(esc(graph.nameOf(friend)))
                            .append("\" subscription=\"both\"><group>Friends</group></item>");
                }
                send(b.append("</query></iq>").toString());
            } else if ("get".equals(e.attrs.get("type")) || "set".equals(e.attrs.get("type"))) {
                send("<iq type=\"error\" id=\"" + esc(String.valueOf(id)) + "\"><error type=\"cancel\">"
                        + "<service-unavailable xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
            }
        }

        void presence(Element e) {
            String type = e.attrs.get("type");
            if (type != null && !type.equals("unavailable")) return; // subscriptions: every friend is subscribed
            boolean wasAvailable = available;
            available = type == null;
            broadcastPresence(available);
            if (available && !wasAvailable) {
                List<String> friends = graph.friendsOf(user);
                for (Session other : sessions) {
                    if (other.available && other != this && friends.contains(other.user)) {
                        send("<presence from=\"" + esc(other.fullJid()) + "\" to=\"" + esc(fullJid()) + "\"/>");
                    }
                }
            }
        }

        void broadcastPresence(boolean on) {
            List<String> friends = graph.friendsOf(user);
            for (Session other : sessions) {
                if (other != this && other.resource != null && friends.contains(other.user)) {
                    other.send("<presence from=\"" + esc(fullJid()) + "\" to=\"" + esc(other.fullJid()) + "\""
                            + (on ? "/>" : " type=\"unavailable\"/>"));
                }
            }
        }

        void message(Element e) {
            String to = userOf(e.attrs.get("to"));
            if (to == null) return;
            e.attrs.put("from", fullJid());
            Element body = e.child("body");
            if (body != null && body.text.length() > 0) {
                graph.addMessage(user, to, body.text.toString());
                log.add(user + "->" + to + ": " + body.text);
            }
            for (Session other : sessions) {
                if (to.equals(other.user) && other.resource != null) {
                    e.attrs.put("to", other.fullJid());
                    other.send(e.toXml());
                }
            }
        }

        void close() {
            if (sessions.remove(this) && available) broadcastPresence(false);
            available = false;
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
