/*
 * Replacement for the app's own server, which can't be had here: a small HTTP server on the JDK's
 * own com.sun.net.httpserver, bound to the loopback address only. It keeps accounts, recordings
 * and playlists in memory, starting from the accounts of stubs/server/accounts.tsv, and answers
 * the calls of UserService, RecordService and PlaylistService in the shapes their deserializers
 * read. Mails it would send (activation, password reset, shared playlist) go to its outbox.
 *
 * hasActiveSubscription is a purchase check: this server answers that no account has an active
 * subscription, whatever its seed or a request says.
 *
 * Run: java stubs/server/com/dalretro/stub/ApiServer.java 8080 [accounts.tsv]
 */
package com.dalretro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {

    public static final String DEFAULT_ACCOUNTS = "stubs/server/accounts.tsv";

    /** One account; activeSubscription stays false unless code among the tests sets it. */
    public static class Account {
        final int id;
        final String email;
        String password;
        boolean enabled;
        boolean activeSubscription;
        final Map<String, String> profile = new LinkedHashMap<>();
        final String createdAt;

        Account(int id, String email, String password, boolean enabled) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.enabled = enabled;
            this.createdAt = now();
        }
    }

    /** One stored recording with its bytes. */
    public static class Recording {
        final int id;
        final Account owner;
        final Map<String, String> fields;
        final byte[] file;

        Recording(int id, Account owner, Map<String, String> fields, byte[] file) {
            this.id = id;
            this.owner = owner;
            this.fields = fields;
            this.file = file;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return fields.get("name");
        }

        public byte[] getFile() {
            return file;
        }
    }

    private static class ApiException extends Exception {
        final int status;
        final String key;

        ApiException(int status, String key, String message) {
            super(message);
            this.status = status;
            this.key = key;
        }
    }

    private final HttpServer server;
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final List<Recording> recordings = new CopyOnWriteArrayList<>();
    /** Mails the server would send, as "kind to-address detail". */
    private final List<String> outbox = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    public ApiServer(int port, Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            Account account = new Account(nextId++, cells[0], cells[1], Boolean.parseBoolean(cells[2]));
            for (int i = 3; i + 1 < cells.length; i += 2) {
                account.profile.put(cells[i], cells[i + 1]);
            }
            accounts.add(account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer apiServer = new ApiServer(port, Paths.get(DEFAULT_ACCOUNTS));
        apiServer.server.start();
        return apiServer;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer apiServer = new ApiServer(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_ACCOUNTS));
        apiServer.server.start();
        System.out.println("API server replacement on http://127.0.0.1:" + apiServer.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> getOutbox() {
        return outbox;
    }

    public List<Recording> getRecordings() {
        return recordings;
    }

    public Account findAccount(String email) {
        for (Account account : accounts) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    // region **** Requests ****

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("POST") && path.equals("user/signup")) {
                send(exchange, 200, "{\"data\":{\"user\":" + userJson(signUp(form(body))) + "}}");
            } else if (method.equals("POST") && path.equals("user/signin")) {
                Account account = authenticate(exchange);
                if (!account.enabled) {
                    throw new ApiException(403, "CM_ERR_PRJ_USER_NOT_ACTIVATED", "The account is not activated yet");
                }
                send(exchange, 200, "{\"data\":{\"user\":" + userJson(account) + "}}");
            } else if (method.equals("POST") && path.equals("user/token")) {
                Account account = authenticate(exchange);
                outbox.add("activation " + account.email);
                send(exchange, 200, "{\"data\":{\"user\":{\"result\":true}}}");
            } else if (method.equals("POST") && path.equals("passwordreset")) {
                Account account = findAccount(required(form(body), "email"));
                if (account == null) {
                    throw new ApiException(404, "CM_ERR_OBJECT_NOT_FOUND", "No account with this email");
                }
                outbox.add("passwordreset " + account.email);
                send(exchange, 200, "{\"data\":{\"passwordreset\":{\"result\":true}}}");
            } else if (method.equals("POST") && path.equals("recording")) {
                Recording recording = upload(subscriber(exchange), exchange, body);
                send(exchange, 200, "{\"data\":{\"recording\":" + recordingJson(recording) + "}}");
            } else if (method.equals("GET") && path.equals("recording")) {
                send(exchange, 200, "{\"data\":{\"recordings\":" + search(subscriber(exchange), exchange) + "}}");
            } else if (method.equals("GET") && path.matches("recording/\\d+/download")) {
                Recording recording = owned(subscriber(exchange), path.split("/")[1]);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, recording.file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(recording.file);
                }
            } else if (method.equals("POST") && path.equals("playlist")) {
                send(exchange, 200, "{\"data\":{\"playlist\":" + playlist(subscriber(exchange), exchange, body) + "}}");
            } else {
                throw new ApiException(404, "CM_ERR_WRONG_CALL", "No such call: " + method + " " + path);
            }
        } catch (ApiException error) {
            send(exchange, error.status, "{\"data\":{\"CM_ERROR\":{\"key\":" + quote(error.key)
                    + ",\"message\":" + quote(error.getMessage()) + "}}}");
        } catch (RuntimeException error) {
            send(exchange, 500, "{\"data\":{\"CM_ERROR\":{\"key\":\"CM_ERR_DEFAULT\",\"message\":"
                    + quote(String.valueOf(error)) + "}}}");
        }
    }

    private Account signUp(Map<String, String> form) throws ApiException {
        String email = required(form, "email");
        String password = required(form, "password");
        synchronized (accounts) {
            if (findAccount(email) != null) {
                throw new ApiException(409, "CM_ERR_ENTITY_EXISTS", "An account with this email already exists");
            }
            Account account = new Account(nextId++, email, password, false);
            accounts.add(account);
            outbox.add("activation " + email);
            return account;
        }
    }

    private Account authenticate(HttpExchange exchange) throws ApiException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            Account account = colon < 0 ? null : findAccount(credentials.substring(0, colon));
            if (account != null && account.password.equals(credentials.substring(colon + 1))) {
                return account;
            }
        }
        throw new ApiException(401, "CM_ERR_WRONG_CREDENTIAL", "Wrong email or password");
    }

    /** Recordings and playlists are for accounts with an active subscription only. */
    private Account subscriber(HttpExchange exchange) throws ApiException {
        Account account = authenticate(exchange);
        if (!account.activeSubscription) {
            throw new ApiException(403, "CM_ERR_PRJ_PREMIUM_ACCOUNT_REQUIRED", "An active subscription is required");
        }
        return account;
    }

    private Recording upload(Account account, HttpExchange exchange, byte[] body) throws ApiException {
        Map<String, byte[]> parts = multipart(exchange, body);
        byte[] file = parts.remove("recordingFile");
        if (file == null) {
            throw new ApiException(400, "CM_ERR_MISSING_PARAMETER", "recordingFile is missing");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : new String[]{"name", "tags", "location", "latitude", "longitude", "date", "duration"}) {
            byte[] value = parts.get(name);
            fields.put(name, value != null ? new String(value, StandardCharsets.UTF_8) : "");
        }
        required(fields, "name");
        if (fields.get("date").isEmpty()) {
            fields.put("date", now());
        }
        synchronized (accounts) {
            Recording recording = new Recording(nextId++, account, fields, file);
            recordings.add(recording);
            return recording;
        }
    }

    private String search(Account account, HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        String search = query != null ? form(query.getBytes(StandardCharsets.UTF_8)).get("search") : null;
        List<String> found = new ArrayList<>();
        for (Recording recording : recordings) {
            if (recording.owner == account && (search == null || search.isEmpty()
                    || contains(recording.fields.get("name"), search) || contains(recording.fields.get("tags"), search))) {
                found.add(recordingJson(recording));
            }
        }
        return "[" + String.join(",", found) + "]";
    }

    private Recording owned(Account account, String id) throws ApiException {
        for (Recording recording : recordings) {
            if (recording.owner == account && String.valueOf(recording.id).equals(id)) {
                return recording;
            }
        }
        throw new ApiException(404, "CM_ERR_OBJECT_NOT_FOUND", "No recording " + id);
    }

    private String playlist(Account account, HttpExchange exchange, byte[] body) throws ApiException {
        Map<String, byte[]> parts = multipart(exchange, body);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : new String[]{"email", "recordingIds"}) {
            fields.put(name, parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : "");
        }
        String email = required(fields, "email");
        String ids = required(fields, "recordingIds");
        for (String id : ids.split(",")) {
            owned(account, id.trim());
        }
        int id;
        synchronized (accounts) {
            id = nextId++;
        }
        String token = UUID.randomUUID().toString();
        outbox.add("playlist " + email + " " + ids);
        return "{\"id\":" + id + ",\"user_id\":" + account.id + ",\"recording_ids\":" + quote(ids)
                + ",\"token\":" + quote(token) + ",\"expiration_date\":"
                + quote(format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)))
                + ",\"user\":" + userJson(account) + "}";
    }

    // endregion

    // region **** Bodies ****

    private static String userJson(Account account) {
        Map<String, String> p = account.profile;
        return "{\"id\":" + account.id + ",\"username\":" + quote(account.email) + ",\"email\":" + quote(account.email)
                + ",\"enabled\":" + account.enabled + ",\"first_name\":" + quote(p.get("first_name"))
                + ",\"last_name\":" + quote(p.get("last_name")) + ",\"level\":0"
                + ",\"birthdate\":" + quote(p.get("birthdate")) + ",\"birth_place\":" + quote(p.get("birth_place"))
                + ",\"tax_code\":" + quote(p.get("tax_code")) + ",\"mobile\":" + quote(p.get("mobile"))
                + ",\"address\":" + quote(p.get("address")) + ",\"city\":" + quote(p.get("city"))
                + ",\"country\":" + quote(p.get("country"))
                + ",\"membership_card_number\":" + p.getOrDefault("membership_card_number", "0")
                + ",\"payments\":[],\"hasIdentityCard\":false"
                + ",\"hasActiveSubscription\":" + account.activeSubscription
                + ",\"subscriptionIsExpiring\":false"
                + ",\"firstAssociationDate\":" + quote(p.get("firstAssociationDate"))
                + ",\"created_at\":" + quote(account.createdAt) + "}";
    }

    private static String recordingJson(Recording recording) {
        Map<String, String> f = recording.fields;
        return "{\"id\":" + recording.id + ",\"user_id\":" + recording.owner.id + ",\"name\":" + quote(f.get("name"))
                + ",\"date\":" + quote(f.get("date")) + ",\"duration\":" + quote(f.get("duration"))
                + ",\"tags\":" + quote(f.get("tags")) + ",\"location\":" + quote(f.get("location"))
                + ",\"latitude\":" + number(f.get("latitude")) + ",\"longitude\":" + number(f.get("longitude"))
                + ",\"user\":" + userJson(recording.owner) + "}";
    }

    private static String number(String value) {
        try {
            return String.valueOf(Double.parseDouble(value));
        } catch (RuntimeException e) {
            return "0";
        }
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // endregion

    // region **** Parsing ****

    private static String required(Map<String, String> fields, String name) throws ApiException {
        String value = fields.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiException(400, "CM_ERR_MISSING_PARAMETER", name + " is missing");
        }
        return value;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) throws ApiException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type != null ? type.indexOf("boundary=") : -1;
        if (at < 0) {
            throw new ApiException(400, "CM_ERR_MISSING_PARAMETER", "A multipart body is expected");
        }
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
                parts.put(name, content.toByteArray());
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static String now() {
        return format(new Date());
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(date);
    }

    // endregion
}
