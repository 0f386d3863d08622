/*
 * Stand-in for the app's two servers, which can't be reached here: the keychain host (/signup,
 * /key, /reset_password, /share, /d/temp_share) and the data host (/user, /record, /records) that
 * model/MDGaeClient posts JSON to. It answers those paths with the JSON fields MDGaeClient reads,
 * built only from what clients sent it; data lives in memory. JDK only, bound to 127.0.0.1.
 * Start: java -cp target/classes gaestub.GaeStubServer [port]   (default 8080, 0 = any free port)
 */
package gaestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the JSON paths on loopback. handle parses each body with the nested Json class,
 * dispatches on the path in answer and writes the reply as JSON. A Failure becomes its status and
 * message, and any other runtime error becomes 400. Accounts live in memory, found by name for
 * signup, login and password reset and by token elsewhere. A child account sits under its parent
 * by uid and uses the parent's password. Records are kept per account by uid and stamped in server
 * seconds. Both record paths reply with those stamped at or after the client's timestamp.
 */
@SuppressWarnings("unchecked")
public class GaeStubServer {

    private static class Account {
        String name;
        String password;
        String token = randomHex();
        String key = randomHex();
        Account parent;
        Map<Long, Account> children = new LinkedHashMap<>();
        Map<String, Object> user;
        Map<Long, Map<String, Object>> records = new LinkedHashMap<>();
        List<Object> shareEmails = new ArrayList<>();
        List<Object> sharedEmails = new ArrayList<>();
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private long lastRecordId = 0;

    private GaeStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GaeStubServer start(int port) throws IOException {
        return new GaeStubServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        GaeStubServer stub = start(port);
        System.out.println("Listening on http://127.0.0.1:" + stub.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            Object body = Json.parse(readAll(exchange.getRequestBody()));
            if (!(body instanceof Map)) {
                throw new Failure(400, "Bad request");
            }
            reply = answer(exchange.getRequestURI().getPath(), (Map<String, Object>) body);
        } catch (Failure failure) {
            status = failure.status;
            reply = message(failure.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = message("Bad request");
        }
        byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Object answer(String path, Map<String, Object> request) throws Failure {
        switch (path) {
            case "/signup":
                return request.containsKey("uid") ? signupChild(request) : signup(request);
            case "/key":
                return request.containsKey("child") ? loginChild(request) : login(request);
            case "/reset_password":
                if (!accountsByName.containsKey(request.get("email"))) {
                    throw new Failure(404, "No user with this email");
                }
                return new LinkedHashMap<String, Object>();
            case "/share":
                authorize(request).shareEmails = list(request.get("doctors"));
                return new LinkedHashMap<String, Object>();
            case "/d/temp_share":
                shareWithEmails(authorize(request), list(request.get("doctors")));
                return new LinkedHashMap<String, Object>();
            case "/user":
                return updateUser(authorize(request), (Map<String, Object>) request.get("user"));
            case "/record":
                return pushRecords(authorize(request), list(request.get("records")), number(request.get("timestamp")));
            case "/records":
                return recordsSince(authorize(request), number(request.get("timestamp")));
            default:
                throw new Failure(404, "Not found");
        }
    }

    private Map<String, Object> signup(Map<String, Object> request) throws Failure {
        String name = (String) request.get("name");
        if (accountsByName.containsKey(name)) {
            throw new Failure(409, "User already exists");
        }
        Account account = new Account();
        account.name = name;
        account.password = (String) request.get("password");
        accountsByName.put(name, account);
        accountsByToken.put(account.token, account);
        return tokenAndKey(account);
    }

    private Map<String, Object> signupChild(Map<String, Object> request) throws Failure {
        Account parent = authorize(request);
        long uid = number(request.get("uid"));
        if (parent.children.containsKey(uid)) {
            throw new Failure(409, "User already exists");
        }
        Account child = new Account();
        child.parent = parent;
        parent.children.put(uid, child);
        accountsByToken.put(child.token, child);
        return tokenAndKey(child);
    }

    private Map<String, Object> login(Map<String, Object> request) throws Failure {
        Account account = accountsByName.get(request.get("name"));
        if (account == null) {
            throw new Failure(404, "User not found");
        }
        checkPassword(account, request);
        Map<String, Object> reply = tokenAndKey(account);
        // MDGaeClient reads the child uids under this key.
        reply.put("childrent", new ArrayList<Object>(account.children.keySet()));
        return reply;
    }

    private Map<String, Object> loginChild(Map<String, Object> request) throws Failure {
        Account child = authorize(request).children.get(number(request.get("child")));
        if (child == null) {
            throw new Failure(404, "User not found");
        }
        return tokenAndKey(child);
    }

    private Account authorize(Map<String, Object> request) throws Failure {
        Account account = accountsByToken.get(request.get("token"));
        if (account == null) {
            throw new Failure(403, "Invalid token");
        }
        checkPassword(account.parent != null ? account.parent : account, request);
        return account;
    }

    private static void checkPassword(Account account, Map<String, Object> request) throws Failure {
        if (!account.password.equals(request.get("password"))) {
            throw new Failure(403, "Wrong password");
        }
    }

    private static void shareWithEmails(Account account, List<Object> emails) {
        for (Object email : emails) {
            // This path gets each email JSON-quoted a second time: keep the plain address.
            String text = (String) email;
            account.sharedEmails.add(text.startsWith("\"") ? Json.parse(text) : text);
        }
    }

    /** The newer copy wins; a copy that is stored gets the server's time as its updatedAt. */
    private static Map<String, Object> updateUser(Account account, Map<String, Object> user) {
        if (account.user != null && number(account.user.get("updatedAt")) > number(user.get("updatedAt"))) {
            return account.user;
        }
        user.put("updatedAt", now());
        account.user = user;
        return user;
    }

    /** Pushed records replace stored ones by uid; the reply is every record the client lacks. */
    private List<Object> pushRecords(Account account, List<Object> records, long timestamp) {
        long now = now();
        for (Object item : records) {
            Map<String, Object> record = (Map<String, Object>) item;
            if (number(record.get("id")) == 0) {
                record.put("id", ++lastRecordId);
            }
            record.put("updatedAt", now);
            account.records.put(number(record.get("uid")), record);
        }
        return recordsSince(account, timestamp);
    }

    /** Timestamps are whole seconds, so records stamped in the client's last second come again. */
    private static List<Object> recordsSince(Account account, long timestamp) {
        List<Object> reply = new ArrayList<>();
        for (Map<String, Object> record : account.records.values()) {
            if (number(record.get("updatedAt")) >= timestamp) {
                reply.add(record);
            }
        }
        return reply;
    }

    private static Map<String, Object> tokenAndKey(Account account) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("token", account.token);
        reply.put("key", account.key);
        return reply;
    }

    private static Map<String, Object> message(String text) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("message", text);
        return reply;
    }

    private static List<Object> list(Object value) {
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }

    private static long number(Object value) {
        return value == null ? 0 : ((Number) value).longValue();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Plain JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length()) {
                throw new IllegalArgumentException("Trailing text");
            }
            return value;
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == '}') {
                    pos++;
                    return map;
                }
                do {
                    skipSpace();
                    String name = string();
                    skipSpace();
                    expect(':');
                    map.put(name, value());
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                if (text.charAt(pos - 1) != '}') {
                    throw new IllegalArgumentException("Expected }");
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                if (text.charAt(pos - 1) != ']') {
                    throw new IllegalArgumentException("Expected ]");
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.matches("-?\\d+")) {
                return Long.valueOf(number);
            }
            return Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            char c;
            while ((c = text.charAt(pos++)) != '"') {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    switch (c) {
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private void expect(char c) {
            if (text.charAt(pos++) != c) {
                throw new IllegalArgumentException("Expected " + c);
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private static void write(StringBuilder sb, Object value) {
            if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, String.valueOf(entry.getKey()));
                    sb.append(':');
                    write(sb, entry.getValue());
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, item);
                }
                sb.append(']');
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    switch (c) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default:
                            if (c < 0x20) {
                                sb.append(String.format("\\u%04x", (int) c));
                            } else {
                                sb.append(c);
                            }
                    }
                }
                sb.append('"');
            } else {
                sb.append(value);
            }
        }
    }
}
