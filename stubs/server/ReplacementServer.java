// A working replacement of the app's server, for tests and the start command (the real server
// can't be had). Java 17, com.sun.net.httpserver, everything in memory (Store.java), seeded from
// server/topics.json. It answers the calls of com.telvetec.api.Api: GET with a query string or
// POST multipart/form-data (text parts and an optional "image" file part), each with an OAuth 1.0
// HMAC-SHA1 Authorization header that is verified here; calls that need a user take it from the
// header's oauth_token (handed out by the sign-in calls). Every answer is a JSON object:
// {"status":0,"data":...} or {"status":1,"einfo":{"type":n,"msg":"..."}}. Pictures are served
// (unsigned) at img/user?name=...&size=... and img/bananity?name=...&size=....
//
// Start it alone (prints its base URL, the app's "server_url" setting):
//   javac -d /tmp/server-classes stubs/server/*.java && cp stubs/server/topics.json /tmp/server-classes/server/
//   java -cp /tmp/server-classes server.ReplacementServer [port]
// In tests: ReplacementServer server = ReplacementServer.start(0); ... server.url(); server.stop();
package server;

import static server.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verifies OAuth 1.0 signatures and decodes form and multipart bodies by rules narrower than those
 * standards in several places. The test entry call() does none of this: it runs the handler
 * directly, without HTTP, the OAuth check or the {"status":0,"data":...} wrapping that handle
 * adds, and returns the handler's answer as it is.
 */
public final class ReplacementServer {

    /** The consumer key and secret the app signs with (com.telvetec.api.Api). */
    static final String CONSUMER_KEY = "telvetec-android";
    static final String CONSUMER_SECRET = "c0nsum3r-s3cr3t";

    /** One call: its parameters, the "image" part, the signed-in user and token. */
    static final class Call {
        final Map<String, String> params;
        final byte[] image;
        final Store.Account me;
        final String token;

        Call(Map<String, String> params, byte[] image, Store.Account me, String token) {
            this.params = params;
            this.image = image;
            this.me = me;
            this.token = token;
        }

        String p(String name) {
            return params.get(name);
        }

        /** A list parameter: a JSON array of strings (as Network.toJson writes it) or "a,b,c". */
        List<String> list(String name) {
            String value = params.get(name);
            List<String> out = new ArrayList<>();
            if (value == null || value.trim().isEmpty()) {
                return out;
            }
            value = value.trim();
            if (value.startsWith("[")) {
                Object parsed;
                try {
                    parsed = Json.parse(value);
                } catch (IllegalArgumentException e) {
                    throw new Store.ApiError(Store.BAD_PARAM, "\"" + name + "\" is not a JSON array.");
                }
                for (Object item : (List<?>) parsed) {
                    if (item != null) {
                        out.add(item.toString());
                    }
                }
            } else {
                for (String item : value.split(",")) {
                    if (!item.trim().isEmpty()) {
                        out.add(item.trim());
                    }
                }
            }
            return out;
        }
    }

    interface Handler {
        Object answer(Call call);
    }

    private static final class Route {
        final boolean signed;
        final Handler handler;

        Route(boolean signed, Handler handler) {
            this.signed = signed;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();

    private ReplacementServer(HttpServer http, ExecutorService executor) {
        this.http = http;
        this.executor = executor;
        this.store = new Store();
        addRoutes();
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static ReplacementServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            });
            ReplacementServer server = new ReplacementServer(http, executor);
            http.createContext("/", server::handle);
            TwitterEndpoints.install(http);
            http.setExecutor(executor);
            http.start();
            server.store.baseUrl = server.url();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("The replacement server did not start: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL, ending in "/": what the app's "server_url" setting gets. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Ids of seed data by name, for tests: user id of a nick, topic id of a name. */
    public String userId(String nick) {
        return store.userId(nick);
    }

    public String topicId(String name) {
        return store.topicId(name);
    }

    /** For tests: the push registration ids stored for the user (sent as "android_push" at sign-in). */
    public java.util.Set<String> pushTokens(String nick) {
        return store.pushTokens(nick);
    }

    /**
     * For tests: answers one call of addRoutes ("POST user/login", "POST post/new", ...) without
     * HTTP, as the user holding this token (null: nobody). Params are name, value, name, value...
     */
    public Object call(String token, String methodAndPath, String... params) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return routes.get(methodAndPath).handler.answer(new Call(map, null, store.accountForToken(token), token));
    }

    public static void main(String[] args) {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }

    // ------------------------------------------------------------------ routes (see Api.java)

    private void route(String methodAndPath, boolean signed, Handler handler) {
        routes.put(methodAndPath, new Route(signed, handler));
    }

    private void addRoutes() {
        Store s = store;
        // sign-in: signed with the consumer secret only
        route("POST user/login", false, c -> s.login(c.p("email"), c.p("password"), c.p("android_push")));
        route("POST user/register", false, c -> s.register(c.p("email"), c.p("lang"), c.p("referrer_id")));
        route("POST user/recover", false, c -> s.recover(c.p("email")));
        route("POST user/facebook", false, c -> s.enterWithFacebook(c.p("facebook_id"), c.p("token"), c.p("lang"),
                c.p("referrer_id"), c.p("android_push")));
        route("POST user/twitter", false, c -> s.enterWithTwitter(c.p("twitter_id"), c.p("token"),
                c.p("token_secret"), c.p("lang"), c.p("referrer_id"), c.p("android_push")));
        route("POST user/logout", true, c -> s.logout(c.me, c.token, c.p("android_push")));
        // induction
        route("POST induction/interests", true, c -> s.nextFromInterests(c.me, c.list("bananities")));
        route("POST induction/users", true, c -> s.nextFromUsers(c.me, c.list("users")));
        route("POST induction/friends", true, c -> s.nextFromUsers(c.me, c.list("friends")));
        route("POST induction/profile", true, c -> s.nextFromCompleteProfile(c.me, c.token, c.p("nick"), c.p("name"),
                c.p("email"), c.p("password"), c.image));
        route("POST induction/cancel", true, c -> s.cancelInduction(c.me));
        route("GET bananity/related", true, c -> s.relatedTags(c.me, c.p("id")));
        // walls and posts
        route("GET wall", true, c -> s.wall(c.me, c.p("page")));
        route("GET user/wall", true, c -> s.userWall(c.me, c.p("id"), c.p("page")));
        route("GET bananity/wall", true, c -> s.topicWall(c.me, c.p("id"), c.p("page")));
        route("POST post/vote", true, c -> s.vote(c.me, c.p("id"), c.p("vote")));
        route("POST post/delete", true, c -> s.delete(c.me, c.p("id")));
        route("GET post/replies", true, c -> s.replies(c.me, c.p("id"), c.p("page")));
        // writing posts and replies (the "fb" and "tw" share flags are not kept)
        route("POST post/new", true, c -> s.newPost(c.me, c.p("text"), c.p("bananity"), c.image));
        route("POST post/reply", true, c -> s.reply(c.me, c.p("id"), c.p("text"), c.image));
        // topics and users
        route("GET bananity/profile", true, c -> s.topicProfile(c.me, c.p("id")));
        route("GET user/profile", true, c -> s.userProfile(c.me, c.p("nick")));
        route("POST bananity/follow", true, c -> s.setFollowing(c.me, c.p("id"), c.p("follow"), c.p("block")));
        route("POST user/relation", true, c -> s.setRelation(c.me, c.p("id"), c.p("relation"), c.p("block")));
        route("GET user/bananities", true, c -> s.followedTopics(c.me, c.p("id"), c.p("page")));
        route("GET user/favoriters", true, c -> s.favoriters(c.me, c.p("id"), c.p("page")));
        route("GET search/bananities", true, c -> s.searchTopics(c.me, c.p("q"), c.p("page")));
        route("GET search/users", true, c -> s.searchUsers(c.me, c.p("q"), c.p("page")));
        // notifications
        route("GET notifications", true, c -> s.notifications(c.me, c.p("page")));
        route("GET notifications/unread", true, c -> s.unread(c.me));
        // settings
        route("GET settings", true, c -> s.settings(c.me));
        route("GET settings/social", true, c -> s.socialSettings(c.me));
        route("POST settings/update", true, c -> s.updateSettings(c.me, c.params, c.image));
        route("POST settings/facebook", true, c -> s.connectFacebook(c.me, c.p("facebook_id"), c.p("token")));
        route("POST settings/twitter", true, c -> s.connectTwitter(c.me, c.p("twitter_id"), c.p("token"),
                c.p("token_secret")));
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            Map<String, String> query = formDecode(ex.getRequestURI().getRawQuery());
            if (method.equals("GET") && (path.equals("img/user") || path.equals("img/bananity"))) {
                servePicture(ex, query);
                return;
            }
            Route route = routes.get(method + " " + path);
            if (route == null) {
                send(ex, 404, error(404, "No such call: " + method + " /" + path));
                return;
            }
            Map<String, String> params = new LinkedHashMap<>(query);
            Map<String, String> bodyForm = new LinkedHashMap<>();
            byte[] image = null;
            if (method.equals("POST")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = readAll(ex.getRequestBody());
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                    Map<String, byte[]> files = new HashMap<>();
                    parseMultipart(type, body, params, files);
                    image = files.get("image");
                } else if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                    bodyForm = formDecode(new String(body, StandardCharsets.UTF_8));
                    params.putAll(bodyForm);
                }
            }
            // OAuth 1.0: a known consumer, a valid HMAC-SHA1 signature, and for signed calls a
            // token handed out at sign-in.
            Map<String, String> oauth = parseAuthorization(ex.getRequestHeaders().getFirst("Authorization"));
            // Standard OAuth 1.0 also accepts the oauth_* parameters in the query or a form body;
            // here they count only in the Authorization header, so a request carrying them
            // elsewhere gets 401.
            if (oauth == null) {
                send(ex, 401, error(401, "An OAuth Authorization header is needed."));
                return;
            }
            if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) {
                send(ex, 401, error(401, "Unknown OAuth consumer."));
                return;
            }
            String token = oauth.get("oauth_token");
            if (token != null && token.isEmpty()) {
                token = null;
            }
            String tokenSecret = store.tokenSecret(token);
            if (token != null && tokenSecret == null) {
                send(ex, 401, error(401, "Unknown or expired OAuth token."));
                return;
            }
            String problem = checkSignature(ex, method, path, query, bodyForm, oauth, tokenSecret);
            if (problem != null) {
                send(ex, 401, error(401, problem));
                return;
            }
            Store.Account me = store.accountForToken(token);
            if (route.signed && me == null) {
                send(ex, 401, error(401, "This call needs a signed-in user (oauth_token)."));
                return;
            }
            Object answer = route.handler.answer(new Call(params, image, me, token));
            if (answer instanceof Map && ((Map<?, ?>) answer).containsKey("status")) {
                send(ex, 200, answer);
            } else {
                send(ex, 200, obj("status", 0, "data", answer));
            }
        } catch (Store.ApiError e) {
            send(ex, 200, error(e.type, e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, error(500, "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> error(int type, String msg) {
        return obj("status", 1, "einfo", obj("type", type, "msg", msg));
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] body = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void servePicture(HttpExchange ex, Map<String, String> query) throws IOException {
        int size;
        try {
            size = Integer.parseInt(query.getOrDefault("size", "0"));
        } catch (NumberFormatException e) {
            size = 0;
        }
        Store.Picture picture = store.picture(query.get("name"), size);
        if (picture == null) {
            byte[] body = "No such picture".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(404, body.length);
            ex.getResponseBody().write(body);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", picture.contentType);
        ex.sendResponseHeaders(200, picture.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(picture.bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** "a=1&b=x%20y" to a map (later names win; a name without "=" gets ""). */
    static Map<String, String> formDecode(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Text parts go to params (in their charset, UTF-8 by default), file parts to files. */
    static void parseMultipart(String contentType, byte[] body, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null) {
            throw new Store.ApiError(Store.BAD_PARAM, "The multipart body has no boundary.");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipLineEnd(body, start);
            // RFC 2046 counts a delimiter only at the start of a line; indexOf finds --boundary
            // anywhere, so a part whose content holds that text mid-line is cut there.
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int contentStart = headersEnd + 4;
            if (headersEnd < 0 || headersEnd > end) {
                headersEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                contentStart = headersEnd + 2;
            }
            if (headersEnd >= 0 && headersEnd <= end) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                String name = null, filename = null, charset = "UTF-8";
                for (String line : headers.split("\r?\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        name = headerParam(line, "name");
                        filename = headerParam(line, "filename");
                    } else if (lower.startsWith("content-type:") && headerParam(line, "charset") != null) {
                        charset = headerParam(line, "charset");
                    }
                }
                byte[] content = java.util.Arrays.copyOfRange(body, Math.min(contentStart, end), end);
                if (name != null) {
                    if (filename != null) {
                        // Parts that repeat a name keep only the last one, though
                        // multipart/form-data allows repeats; of the file parts, handle reads only
                        // "image".
                        files.put(name, content);
                    } else {
                        params.put(name, new String(content, Charset.forName(charset)));
                    }
                }
            }
            at = next;
        }
    }

    /** The value of name=value (quoted or not) in a header such as Content-Type. */
    private static String headerParam(String header, String name) {
        for (String part : header.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ OAuth 1.0

    /** The parameters of an "OAuth k="v", ..." header, decoded; null when there is none. */
    static Map<String, String> parseAuthorization(String header) {
        if (header == null || !header.trim().regionMatches(true, 0, "OAuth ", 0, 6)) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String part : header.trim().substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = part.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            map.put(part.substring(0, eq).trim(), percentDecode(value));
        }
        return map;
    }

    private static String percentDecode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** RFC 3986 percent-encoding, as OAuth signs with. */
    static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append(String.format("%02X", c));
            }
        }
        return out.toString();
    }

    /**
     * Null when the signature matches: base string = METHOD & URL (scheme, host, port unless 80,
     * path) & the sorted oauth_* (but the signature), query and form-body parameters; key =
     * consumer secret & token secret.
     */
    private String checkSignature(HttpExchange ex, String method, String path, Map<String, String> query,
            Map<String, String> bodyForm, Map<String, String> oauth, String tokenSecret) {
        // OAuth 1.0 also defines PLAINTEXT and RSA-SHA1; both are refused here with 401.
        if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            return "Only HMAC-SHA1 OAuth signatures are accepted.";
        }
        String signature = oauth.get("oauth_signature");
        if (signature == null) {
            return "The OAuth header has no signature.";
        }
        TreeMap<String, String> all = new TreeMap<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
                all.put(escape(e.getKey()), escape(e.getValue()));
            }
        }
        // Merging into one TreeMap keyed by the encoded name keeps one value per name, the form
        // body's over the query's, while OAuth 1.0 signs every pair sorted by name then value;
        // a=1&a=2 in the query, already cut to a=2 by formDecode, is signed as a=2 alone.
        for (Map<String, String> source : List.of(query, bodyForm)) {
            for (Map.Entry<String, String> e : source.entrySet()) {
                all.put(escape(e.getKey()), escape(e.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(e.getKey()).append('=').append(e.getValue());
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + port();
        } else if (host.endsWith(":80")) {
            host = host.substring(0, host.length() - 3);
        }
        // OAuth 1.0 lowercases the scheme and host and drops the scheme's default port; here the
        // scheme is always http, only a trailing :80 is dropped and the Host header keeps its
        // case, so a client that lowercases a Host of LocalHost:8080 in its base string will not
        // match.
        String url = "http://" + host + "/" + path;
        String base = escape(method) + "&" + escape(url) + "&" + escape(normalized.toString());
        String key = escape(CONSUMER_SECRET) + "&" + (tokenSecret == null ? "" : escape(tokenSecret));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
                System.err.println("[replacement server] OAuth signature mismatch; base string: " + base);
                return "The OAuth signature does not match.";
            }
        } catch (GeneralSecurityException e) {
            return "The OAuth signature could not be checked: " + e;
        }
        return null;
    }
}
