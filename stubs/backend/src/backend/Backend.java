/*
 * STAND-IN for the app's server (a whole ERP that can't be had here), written only from what the app
 * sends and parses. It serves https://api.backend.example and https://login.portal.example on
 * 127.0.0.1:443 (or the address that the hosts file gives api.backend.example); the JVM settings in
 * stubs/backend (hosts file, trust store) point those names here.
 * Replies are computed from the plain text tables in stubs/backend/data (see data/README.txt).
 * Alone: javac -d target/backend stubs/backend/src/backend/*.java && java -cp target/backend backend.Backend [port] [data dir]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public static final String FIELD = "~~";
    private static final Pattern TEMPLATE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_.]*)");
    private static Backend sRunning;
    private static final ThreadLocal<Map<String, byte[]>> UPLOADS = ThreadLocal.withInitial(HashMap::new);

    private final Path mData;
    private final Map<String, Table> mTables = new HashMap<>();
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded files by file name, served under /files/ (parameter "x.size" gives a file part's byte count). */
    private final Map<String, byte[]> mUploads = new java.util.concurrent.ConcurrentHashMap<>();
    private HttpsServer mServer;

    /** A data file: directives ("#@ name=value") and rows in the app's wire format. */
    static class Table {
        final Map<String, List<String>> directives = new HashMap<>();
        final List<String> rows = new ArrayList<>();

        String get(String name, String fallback) {
            List<String> values = directives.get(name);
            return values == null ? fallback : values.get(0);
        }

        List<String> all(String name) {
            return directives.getOrDefault(name, Collections.emptyList());
        }
    }

    public Backend(Path data) throws IOException {
        mData = data;
        try (var files = Files.list(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (name.endsWith(".txt") && !name.equals("README.txt")) {
                    mTables.put(name.substring(0, name.length() - 4), load(file));
                }
            }
        }
    }

    static Table load(Path file) throws IOException {
        Table table = new Table();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("#@ ")) {
                int eq = line.indexOf('=');
                table.directives.computeIfAbsent(line.substring(3, eq).trim(), k -> new ArrayList<>())
                        .add(line.substring(eq + 1));
            } else if (!line.startsWith("#") && !line.isEmpty()) {
                table.rows.add(line);
            }
        }
        return table;
    }

    /** Starts the stand-in once per JVM; another instance already on the port serves as well. */
    public static synchronized void startOnce() throws Exception {
        if (sRunning != null) return;
        Path base = Paths.get("stubs/backend");
        Backend backend = new Backend(base.resolve("data"));
        try {
            backend.start(java.net.InetAddress.getByName("api.backend.example").getHostAddress(), 443, base.resolve("server.p12"));
        } catch (java.net.BindException e) {
            System.out.println("backend stand-in: port 443 in use, using the running instance");
        }
        sRunning = backend;
    }

    public static Backend running() {
        return sRunning;
    }

    public void start(String address, int port, Path keyStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(address, port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
        System.out.println("backend stand-in listening on " + address + ":" + port);
    }

    /** Every request received, as "endpoint name=value ... file:name=N bytes". */
    public List<String> requests() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    public Table table(String name) {
        return mTables.get(name);
    }

    /** The bytes of the file part NAME of the request being answered (for java= replies that keep uploads), or null. */
    public static byte[] uploaded(String name) {
        return UPLOADS.get().get(name);
    }

    /** Keeps an uploaded file under NAME, served under /files/NAME (for java= replies that list it). */
    public void keep(String name, byte[] file) {
        mUploads.put(name, file);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.php$", "");
            if (path.startsWith("/files/")) {
                reply = mUploads.containsKey(endpoint) ? mUploads.get(endpoint) : Files.readAllBytes(mData.resolve("files").resolve(endpoint));
            } else {
                Map<String, String> params = new LinkedHashMap<>();
                Map<String, byte[]> files = new LinkedHashMap<>();
                parseQuery(exchange.getRequestURI().getRawQuery(), params);
                byte[] body = exchange.getRequestBody().readAllBytes();
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
                } else {
                    parseQuery(new String(body, StandardCharsets.UTF_8), params);
                }
                StringBuilder entry = new StringBuilder(endpoint);
                params.forEach((k, v) -> entry.append(' ').append(k).append('=').append(v));
                files.forEach((k, v) -> entry.append(" file:").append(k).append('=').append(v.length).append(" bytes"));
                mLog.add(entry.toString());
                Table table = mTables.get(endpoint);
                // A java= reply keeps its uploads itself (keep), under the names that it lists.
                boolean keeps = table != null && table.directives.containsKey("java");
                files.forEach((k, v) -> {
                    params.put(k + ".size", Integer.toString(v.length));
                    if (!keeps) mUploads.put(params.get(k), v);
                });
                UPLOADS.set(files);
                System.out.println("backend: " + entry);
                reply = answer(endpoint, params).getBytes(table == null ? "UTF-8" : table.get("charset", "UTF-8"));
            }
            exchange.sendResponseHeaders(200, reply.length);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply = ("Error: " + e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, reply.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Computes the reply to one request from the tables. */
    synchronized String answer(String endpoint, Map<String, String> params) throws IOException {
        if (endpoint.equals("get_api_key")) return login(params);
        Table table = mTables.get(endpoint);
        if (table == null) return "Error: unknown endpoint " + endpoint;
        Map<String, String> user = null;
        if (!table.get("nokey", "").equals("1")) {
            user = userByKey(params.get("key"));
            if (user == null) return "Authentication failed";
        }
        if (endpoint.equals("set_edit_password")) return changePassword(user, params);
        String newId = UUID.randomUUID().toString();
        for (String store : table.all("store")) {
            int colon = store.indexOf(':');
            mTables.get(store.substring(0, colon)).rows.add(expand(store.substring(colon + 1), params, user, newId));
        }
        int updated = 0;
        for (String update : table.all("update")) {
            updated += applyUpdate(update, params, user, newId);
        }
        if (table.directives.containsKey("java")) return call(table.get("java", ""), endpoint, params, user);
        if (updated == 0 && table.directives.containsKey("noupdate")) return expand(table.get("noupdate", ""), params, user, newId);
        if (table.directives.containsKey("reply")) return expand(table.get("reply", ""), params, user, newId);
        List<String> rows = new ArrayList<>();
        for (String row : table.rows) {
            String expanded = expand(row, params, user, newId);
            if (matches(table, expanded, params, user)) rows.add(dropFields(expanded, Integer.parseInt(table.get("drop", "0"))));
        }
        if (table.get("page", "").equals("1")) rows = page(rows, params.get("limitFr"), params.get("limitTo"));
        String text;
        if (table.get("html", "").equals("tree")) {
            text = html(rows);
        } else {
            String separator = table.get("sep", "(^|^)");
            StringBuilder out = new StringBuilder();
            for (String row : rows) out.append(row).append(separator);
            text = out.toString();
        }
        return table.get("encode", "").equals("gzip64") ? gzip64(text) : text;
    }

    /** "java=Class": the reply is computed by backend.Class.answer(backend, endpoint, params, user). */
    private String call(String type, String endpoint, Map<String, String> params, Map<String, String> user) throws IOException {
        try {
            return (String) Class.forName("backend." + type).getMethod("answer", Backend.class, String.class, Map.class, Map.class)
                    .invoke(null, this, endpoint, params, user);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String login(Map<String, String> params) {
        for (String row : mTables.get("users").rows) {
            Map<String, String> user = user(row);
            if (user.get("username").equals(params.get("un")) && user.get("password").equals(params.get("pwd"))
                    && user.get("ccode").equalsIgnoreCase(params.getOrDefault("ccode", ""))) {
                if (Long.parseLong(user.get("days")) < 0) return "Your account expired.";
                return String.join(FIELD, user.get("apikey"), user.get("adminid"), user.get("adminuuid"), user.get("biometric"));
            }
        }
        return "Invalid username, password or company code";
    }

    private String changePassword(Map<String, String> user, Map<String, String> params) {
        String newPassword = params.getOrDefault("new_password", "");
        if (!user.get("password").equals(params.get("old_password"))) return "Old password is incorrect";
        if (newPassword.isEmpty() || !newPassword.equals(params.get("confirm_new_password"))) {
            return "New passwords do not match";
        }
        List<String> users = mTables.get("users").rows;
        for (int i = 0; i < users.size(); i++) {
            String[] fields = users.get(i).split(FIELD, -1);
            if (fields[3].equals(user.get("apikey"))) {
                fields[1] = newPassword;
                users.set(i, String.join(FIELD, fields));
            }
        }
        return "Success: password changed";
    }

    private Map<String, String> userByKey(String key) {
        if (key == null || key.isEmpty()) return null;
        for (String row : mTables.get("users").rows) {
            Map<String, String> user = user(row);
            if (user.get("apikey").equals(key)) return user;
        }
        return null;
    }

    /** users: username~~password~~ccode~~apikey~~adminid~~adminuuid~~biometric; companies: ccode~~companyid~~expiry. */
    private Map<String, String> user(String row) {
        String[] f = row.split(FIELD, -1);
        Map<String, String> user = new HashMap<>();
        String[] names = {"username", "password", "ccode", "apikey", "adminid", "adminuuid", "biometric"};
        for (int i = 0; i < names.length; i++) user.put(names[i], f[i]);
        for (String company : mTables.get("companies").rows) {
            String[] c = company.split(FIELD, -1);
            if (c[0].equalsIgnoreCase(f[2])) {
                user.put("companyid", c[1]);
                user.put("expiry", c[2]);
                user.put("days", Long.toString(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(c[2]))));
            }
        }
        return user;
    }

    /** "$name": request parameter, "$user.x": the caller's user, "$new": a new id, "$today", "$now". */
    static String expand(String template, Map<String, String> params, Map<String, String> user, String newId) {
        Matcher m = TEMPLATE.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (name.equals("new")) value = newId;
            else if (name.equals("today")) value = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            else if (name.equals("now")) value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            else if (name.startsWith("user.") && user != null) value = user.getOrDefault(name.substring(5), "");
            else value = params.getOrDefault(name, "");
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** "filter=param:field:op": op eq (equal), has (contains, any case), ge / le (text order, for dates). */
    static boolean matches(Table table, String row, Map<String, String> params, Map<String, String> user) {
        String[] fields = row.split(FIELD, -1);
        for (String filter : table.all("filter")) {
            String[] f = filter.split(":");
            String wanted = (f[0].startsWith("user.") ? user.get(f[0].substring(5)) : params.getOrDefault(f[0], "")).trim();
            int index = Integer.parseInt(f[1]);
            if (wanted.isEmpty()) continue;
            String value = index < fields.length ? fields[index] : "";
            String head = value.substring(0, Math.min(value.length(), wanted.length()));
            boolean ok;
            switch (f[2]) {
                case "eq": ok = value.equals(wanted); break;
                case "has": ok = value.toLowerCase().contains(wanted.toLowerCase()); break;
                case "ge": ok = head.compareTo(wanted) >= 0; break;
                case "le": ok = head.compareTo(wanted) <= 0; break;
                default: throw new IllegalArgumentException("filter op " + f[2]);
            }
            if (!ok) return false;
        }
        return true;
    }

    /** "drop=N": the row is written without its first N fields (a key that a filter matched). */
    static String dropFields(String row, int n) {
        if (n == 0) return row;
        String[] fields = row.split(FIELD, -1);
        return String.join(FIELD, java.util.Arrays.copyOfRange(fields, Math.min(n, fields.length), fields.length));
    }

    /** limitFr / limitTo are 1-based and inclusive; empty limits give every row. */
    static List<String> page(List<String> rows, String from, String to) {
        if (from == null || to == null || from.isEmpty() || to.isEmpty()) return rows;
        int start = Math.max(Integer.parseInt(from.trim()) - 1, 0);
        int end = Math.min(Integer.parseInt(to.trim()), rows.size());
        return start >= end ? new ArrayList<>() : new ArrayList<>(rows.subList(start, end));
    }

    /**
     * "update=table:field:$param:setField=template[,setField=template]" changes the rows whose field equals the value;
     * gives how many it changed.
     */
    private int applyUpdate(String update, Map<String, String> params, Map<String, String> user, String newId) {
        String[] parts = update.split(":", 4);
        String wanted = expand(parts[2], params, user, newId);
        List<String> rows = mTables.get(parts[0]).rows;
        int changed = 0;
        for (int i = 0; i < rows.size(); i++) {
            String[] fields = rows.get(i).split(FIELD, -1);
            if (!fields[Integer.parseInt(parts[1])].equals(wanted)) continue;
            for (String set : parts[3].split(",")) {
                int eq = set.indexOf('=');
                fields[Integer.parseInt(set.substring(0, eq))] = expand(set.substring(eq + 1), params, user, newId);
            }
            rows.set(i, String.join(FIELD, fields));
            changed++;
        }
        return changed;
    }

    /** Rows indented by two spaces a level become nested ul/li links, as the MENU reply. */
    static String html(List<String> rows) {
        StringBuilder out = new StringBuilder();
        int depth = -1;
        for (String row : rows) {
            int level = (row.length() - row.stripLeading().length()) / 2;
            if (level > depth) {
                out.append("<ul>");
            } else {
                out.append("</li>");
                for (int i = level; i < depth; i++) out.append("</ul></li>");
            }
            depth = level;
            out.append("<li><a href=\"#\">").append(row.trim()).append("~~1</a>");
        }
        for (int i = 0; i <= depth; i++) out.append("</li></ul>");
        return out.toString();
    }

    static String gzip64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static void parseQuery(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (head.contains("filename=")) {
                files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
                params.put(name.group(1), head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data");
        new Backend(data).start("127.0.0.1", port, data.getParent().resolve("server.p12"));
        Thread.currentThread().join();
    }
}
