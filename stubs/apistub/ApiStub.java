/*
 * API stand-in: a small working replacement for the app's server, which can't be had here.
 * Written from the app's callers (services/*.java, models/*.java, utils/Utils.java); it serves only
 * the calls the app makes, from its own in-memory state, on this machine.
 *
 * Start it: mvn -q test-compile exec:java -Dexec.mainClass=apistub.ApiStub -Dexec.classpathScope=test
 * (listens on localhost:8000, the settings' defaults; another port as the first argument).
 * Accounts: admin / admin (is_admin true, admin@example.com), user / user (user@example.com).
 */
package apistub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStub {

    static final String[] STATUS = { "", "Solicitada", "Pendiente", "Denegada", "Descargada", "Fallida", "Archivada" };
    static final String[] PRIORITY = { "", "Normal", "Alta" };

    public static class Account {
        public final int id;
        public final String username, password, email;
        public final boolean admin;

        Account(int id, String username, String password, String email, boolean admin) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.email = email;
            this.admin = admin;
        }
    }

    public static class Item {
        public int id, status = 1, priority = 1;
        public Account owner;
        public String name, description, url, filename;
        public Instant created = Instant.now();
        public byte[] data;
    }

    public final List<Account> accounts = List.of(
            new Account(1, "admin", "admin", "admin@example.com", true),
            new Account(2, "user", "user", "user@example.com", false));
    public final Map<String, Account> tokens = new HashMap<>();
    public final Map<Integer, Item> downloads = new LinkedHashMap<>();

    private final Gson gson = new Gson();
    private final ExecutorService fetcher = Executors.newSingleThreadExecutor();
    private final HttpServer server;
    private int nextId = 1;

    public ApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiStub stub = new ApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("API stand-in listening on localhost:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        fetcher.shutdownNow();
    }

    public Account account(String username) {
        return accounts.stream().filter(a -> a.username.equals(username)).findFirst().orElse(null);
    }

    public synchronized Item add(Account owner, String name, String description, String url) {
        Item item = new Item();
        item.id = nextId++;
        item.owner = owner;
        item.name = name;
        item.description = description;
        item.url = url;
        downloads.put(item.id, item);
        return item;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

        if (method.equals("POST") && path.equals("/auth/login/")) {
            Account account = account(form.getOrDefault("username", ""));
            if (account == null || !account.password.equals(form.get("password"))) {
                send(ex, 400, Map.of("non_field_errors", List.of("Unable to log in with provided credentials.")));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, account);
            send(ex, 200, Map.of("token", token, "is_admin", account.admin));
            return;
        }

        String header = ex.getRequestHeaders().getFirst("Authorization");
        Account caller = header != null && header.startsWith("Token ") ? tokens.get(header.substring(6)) : null;
        if (caller == null) {
            send(ex, 401, Map.of("detail", "Invalid token."));
            return;
        }

        Matcher m;
        if (method.equals("POST") && path.equals("/auth/logout/")) {
            tokens.remove(header.substring(6));
            send(ex, 200, Map.of());
        } else if (method.equals("GET") && path.equals("/downloads/")) {
            send(ex, 200, list(ex, caller, false));
        } else if (method.equals("POST") && path.equals("/downloads/")) {
            Item item = add(caller, form.get("name"), form.get("description"), form.get("url"));
            send(ex, 201, json(item, false));
        } else if ((m = Pattern.compile("/downloads/(\\d+)/(download/)?").matcher(path)).matches()) {
            Item item = downloads.get(Integer.valueOf(m.group(1)));
            if (item == null || item.owner != caller) {
                send(ex, 404, Map.of("detail", "Not found."));
            } else if (m.group(2) != null && method.equals("GET") && item.status == 4) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + item.filename + "\"");
                ex.sendResponseHeaders(200, item.data.length);
                ex.getResponseBody().write(item.data);
                ex.close();
            } else if (m.group(2) == null && method.equals("PUT")) {
                item.name = form.get("name");
                item.description = form.get("description");
                item.url = form.get("url");
                send(ex, 200, json(item, false));
            } else if (m.group(2) == null && method.equals("DELETE")) {
                downloads.remove(item.id);
                send(ex, 204, null);
            } else {
                send(ex, 404, Map.of("detail", "Not found."));
            }
        } else if (!caller.admin && path.startsWith("/downloads/admin/")) {
            send(ex, 403, Map.of("detail", "You do not have permission to perform this action."));
        } else if (method.equals("GET") && path.equals("/downloads/admin/")) {
            send(ex, 200, list(ex, null, true));
        } else if (method.equals("PUT") && (m = Pattern.compile("/downloads/admin/(\\d+)/(approve|deny|retry|set_priority)/").matcher(path)).matches()) {
            Item item = downloads.get(Integer.valueOf(m.group(1)));
            if (item == null) {
                send(ex, 404, Map.of("detail", "Not found."));
                return;
            }
            switch (m.group(2)) {
                case "deny":
                    item.status = 3;
                    break;
                case "set_priority":
                    item.priority = Integer.parseInt(form.get("priority"));
                    break;
                default:
                    item.status = 2;
                    fetcher.execute(() -> fetch(item));
            }
            send(ex, 200, json(item, true));
        } else {
            send(ex, 404, Map.of("detail", "Not found."));
        }
    }

    /** Fetches the download's url as the server would, but only from this machine. */
    private void fetch(Item item) {
        byte[] data = null;
        URI uri = URI.create(item.url);
        String host = String.valueOf(uri.getHost());
        try {
            if ("file".equals(uri.getScheme())
                    || "http".equals(uri.getScheme()) && (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]"))) {
                try (InputStream in = uri.toURL().openStream()) {
                    data = in.readAllBytes();
                }
            }
        } catch (IOException ignored) {
            // the download fails below
        }
        synchronized (this) {
            item.status = data == null ? 5 : 4;
            item.data = data;
            item.filename = data == null ? null : uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
        }
    }

    private List<Map<String, Object>> list(HttpExchange ex, Account owner, boolean admin) {
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        String q = query.getOrDefault("q", "").toLowerCase();
        String sort = query.getOrDefault("sort", "");
        Comparator<Item> order;
        switch (sort.replace("-", "")) {
            case "name":
                order = Comparator.comparing(i -> i.name);
                break;
            case "priority":
                order = Comparator.comparingInt(i -> i.priority);
                break;
            case "created_at":
                order = Comparator.comparing(i -> i.created);
                break;
            case "status":
                order = Comparator.comparingInt(i -> i.status);
                break;
            default:
                order = Comparator.comparingInt(i -> i.id);
        }
        order = sort.startsWith("-") ? order.reversed() : order;

        List<Map<String, Object>> result = new ArrayList<>();
        downloads.values().stream()
                .filter(i -> owner == null || i.owner == owner)
                .filter(i -> (i.name + "\n" + i.description + "\n" + i.url).toLowerCase().contains(q))
                .sorted(order)
                .forEach(i -> result.add(json(i, admin)));
        return result;
    }

    private Map<String, Object> json(Item item, boolean admin) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", item.id);
        json.put("name", item.name);
        json.put("description", item.description);
        json.put("url", item.url);
        json.put("created_at", item.created.toString());
        json.put("status", Map.of("value", item.status, "label", STATUS[item.status], "description", STATUS[item.status]));
        json.put("downloaded_file", item.data == null ? null : Map.of("filename", item.filename, "size", item.data.length));
        if (admin) {
            json.put("user", Map.of("id", item.owner.id, "username", item.owner.username, "email", item.owner.email));
            json.put("priority", Map.of("value", item.priority, "label", PRIORITY[item.priority]));
        }
        return json;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
