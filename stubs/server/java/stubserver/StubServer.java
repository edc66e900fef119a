package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in of the app's server. It answers by path under /api/, whatever host name was asked for
 * (the hosts file of build/hosts maps the app's names to 127.0.0.1), over HTTPS with the key of
 * target/stub-keystore.p12. What the app sends is kept as JSON files in the data folder; fixed
 * answers come from seed files, read from the data folder first, else from stubs/server/data.
 * Requests are handled one at a time.
 */
public final class StubServer {

    /** Password of the key store and the trust store made by build/cert.sh. */
    static final char[] PASSWORD = "changeit".toCharArray();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    private static final Pattern UPLOAD_NAME = Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9]+");

    private final HttpsServer server;
    private final Path dataDir;
    private final Path seedDir = Paths.get(System.getProperty("stubserver.seed", "stubs/server/data"));

    /** An answer: HTTP status, content type and body. */
    private record Reply(int status, String type, byte[] body) {
    }

    private StubServer(HttpsServer server, Path dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Starts on 127.0.0.1:port, keeping what is sent in dataDir (made if missing). */
    public static StubServer start(int port, Path dataDir) throws IOException {
        Files.createDirectories(dataDir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        StubServer stub = new StubServer(server, dataDir);
        server.createContext("/api/", stub::handle);
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: the data folder, and the port (default 443). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubserver.StubServer <data folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(port, Paths.get(args[0]));
        System.out.println("stub server on https://127.0.0.1:" + port + "/api/, data in " + args[0]);
    }

    private static SSLContext sslContext() throws IOException {
        Path keyStore = Paths.get(System.getProperty("stubserver.keystore", "target/stub-keystore.p12"));
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = answer(new Request(ex));
            if (reply == null) {
                reply = new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply answer(Request req) throws IOException {
        switch (req.path) {
            case "/api/version_info_android.json":
                return file("version_info_android.json");
            case "/api/interface/get_pref_list.php":
                return file("pref_list.json");
            case "/api/interface/get_city_list.php":
                return file("city_list.json");
            case "/api/interface/weather/get_weather_city_list.php":
                return file("weather_city_list.json");
            case "/api/interface/top/get_top_weather.php":
                return weather(req);
            case "/api/interface/youtube/get_youtube_list.php":
                return file("youtube_list.json");
            case "/api/interface/slide_flag/get_force_flag.php":
                return file("force_flag.txt");
            case "/api/interface/info_msg/get_list2.php":
                return file("info_msg.json");
            case "/api/interface/information/get_count.php":
                return count(req);
            case "/api/interface/msg/get_program_list.php":
                return file("msg_program_list.json");
            case "/api/interface/contribution/get_program_list.php":
                return file("contribution_program_list.json");
            case "/api/interface/emerge_event/get_event.php":
                return file("emerge_event.json");
            case "/api/interface/prize/get_prize.php":
                return prize(req);
            case "/api/interface/prize/get_prize_check.php":
                return prizeCheck(req);
            case "/api/interface/user/reg_user.php":
                return regUser(req);
            case "/api/interface/user/upd_user.php":
                return updUser(req);
            case "/api/interface/user/reg_android_token.php":
                return regToken(req);
            case "/api/interface/pedometer/add_daily_step.php":
                return addDailyStep(req);
            case "/api/interface/msg/send_msg.php":
                return sendMessage(req);
            case "/api/interface/msg/upload_msg_pic.php":
                return upload(req, "messages.json", "msg", true);
            case "/api/interface/contribution/send_contribution.php":
                return sendContribution(req);
            case "/api/interface/contribution/upload_contribution_mov.php":
                return upload(req, "contributions.json", "contribution", false);
            case "/api/interface/prize/send_prize_entry.php":
                return sendPrizeEntry(req);
            case "/api/interface/prize/upload_prize_pic.php":
                return upload(req, "prize_entries.json", "prize", true);
            default:
                // pictures and the news list
                return req.path.startsWith("/api/uploads/") ? file(req.path.substring("/api/".length())) : null;
        }
    }

    // ---- users

    /** Form: id, type, app_version, os_version. A new id gets a key. */
    private Reply regUser(Request req) throws IOException {
        JsonObject users = stored("users.json").getAsJsonObject();
        String id = req.param("id");
        if (id.isEmpty() || users.has(id)) {
            return json(Map.of("result", -1));
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        JsonObject user = new JsonObject();
        user.addProperty("key", key);
        user.addProperty("type", req.param("type"));
        user.addProperty("app_version", req.param("app_version"));
        user.addProperty("os_version", req.param("os_version"));
        users.add(id, user);
        save("users.json", users);
        return json(Map.of("result", 1, "key", key));
    }

    /** Form: id, key, app_version, os_version. */
    private Reply updUser(Request req) throws IOException {
        if (!knownUser(req.param("id"), req.param("key"))) {
            return json(Map.of("result", -1));
        }
        JsonObject users = stored("users.json").getAsJsonObject();
        JsonObject user = users.getAsJsonObject(req.param("id"));
        user.addProperty("app_version", req.param("app_version"));
        user.addProperty("os_version", req.param("os_version"));
        save("users.json", users);
        return json(Map.of("result", 1));
    }

    /** Form: user_id, user_key, data (the token and push settings as a JSON object). */
    private Reply regToken(Request req) throws IOException {
        JsonObject data = parseObject(req.param("data"));
        if (!knownUser(req.param("user_id"), req.param("user_key")) || data == null) {
            return json(Map.of("result", -1));
        }
        JsonObject tokens = stored("tokens.json").getAsJsonObject();
        tokens.add(req.param("user_id"), data);
        save("tokens.json", tokens);
        return json(Map.of("result", 1));
    }

    /** Form: id, key, steps = [{"date":"yyyy-MM-dd","steps":n},...]. A later send of a day replaces it. */
    private Reply addDailyStep(Request req) throws IOException {
        JsonArray days;
        try {
            days = JsonParser.parseString(req.param("steps")).getAsJsonArray();
            for (JsonElement day : days) {
                JsonObject o = day.getAsJsonObject();
                if (!DATE.matcher(str(o, "date")).matches()) {
                    return json(Map.of("result", -1));
                }
                o.get("steps").getAsLong();
            }
        } catch (RuntimeException e) {
            return json(Map.of("result", -1));
        }
        String id = req.param("id");
        if (!knownUser(id, req.param("key"))) {
            return json(Map.of("result", -1));
        }
        JsonObject steps = stored("steps.json").getAsJsonObject();
        JsonObject mine = steps.has(id) ? steps.getAsJsonObject(id) : new JsonObject();
        for (JsonElement day : days) {
            mine.addProperty(str(day.getAsJsonObject(), "date"), day.getAsJsonObject().get("steps").getAsLong());
        }
        steps.add(id, mine);
        save("steps.json", steps);
        return json(Map.of("result", days.size()));
    }

    // ---- lookups

    /** ?citycode= a weather point; unknown → no fields. */
    private Reply weather(Request req) throws IOException {
        JsonElement w = seed("weather.json").getAsJsonObject().get(req.param("citycode"));
        return w == null ? json(Map.of("result", -1)) : json(w);
    }

    /** ?date=yyyy-MM-dd HH:mm:ss → the notices dated after it; no date → all. */
    private Reply count(Request req) throws IOException {
        String date = req.param("date");
        if (!date.isEmpty() && !DATE_TIME.matcher(date).matches()) {
            return json(Map.of("result", -1));
        }
        int count = 0;
        for (JsonElement notice : seed("information.json").getAsJsonArray()) {
            if (str(notice.getAsJsonObject(), "date").compareTo(date) > 0) {
                count++;
            }
        }
        return json(Map.of("count", count));
    }

    /** ?id= → the prize with its form settings and surveys (null values kept: the app reads every key). */
    private Reply prize(Request req) throws IOException {
        JsonElement p = seed("prizes.json").getAsJsonObject().get(req.param("id"));
        return p == null ? json(Map.of("result", -1))
                : new Reply(200, "application/json; charset=UTF-8", p.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** ?id=&uuid= → whether this user already sent an entry, and how the prize is opened. */
    private Reply prizeCheck(Request req) throws IOException {
        String id = req.param("id");
        String uuid = req.param("uuid");
        JsonElement p = seed("prizes.json").getAsJsonObject().get(id);
        JsonObject reply = new JsonObject();
        if (p == null || !stored("users.json").getAsJsonObject().has(uuid)) {
            reply.addProperty("status", "0");
            reply.addProperty("has_sent", "0");
            return json(reply);
        }
        boolean sent = false;
        for (JsonElement e : stored("prize_entries.json").getAsJsonArray()) {
            JsonObject entry = e.getAsJsonObject();
            sent |= id.equals(str(entry, "k_id")) && uuid.equals(str(entry, "rnb_id"));
        }
        JsonObject prize = p.getAsJsonObject();
        reply.addProperty("status", "1");
        reply.addProperty("has_sent", sent ? "1" : "0");
        reply.addProperty("hook_url", str(prize, "hook_url"));
        reply.addProperty("use_koukoku", str(prize, "use_koukoku"));
        reply.addProperty("koukoku_timing", str(prize, "koukoku_timing"));
        return json(reply);
    }

    // ---- sending (a JSON file part "CT", then uploads named after the id answered)

    private Reply sendMessage(Request req) throws IOException {
        JsonObject msg = content(req);
        String code = msg == null ? "9"
                : !knownUser(str(msg, "rnb_id"), str(msg, "rnb_key")) ? "1"
                : !listed("msg_program_list.json", str(msg, "programId")) ? "2" : "0";
        String id = code.equals("0") ? append("messages.json", msg) : "";
        return json(Map.of("responseCode", code, "detail", id));
    }

    private Reply sendContribution(Request req) throws IOException {
        JsonObject c = content(req);
        String code = c == null ? "9"
                : !knownUser(str(c, "rnb_id"), str(c, "rnb_key")) ? "1"
                : !listed("contribution_program_list.json", str(c, "pg_id")) ? "2" : "0";
        String id = code.equals("0") ? append("contributions.json", c) : "";
        return json(List.of(Map.of("responseCode", code, "recordId", id)));
    }

    private Reply sendPrizeEntry(Request req) throws IOException {
        JsonObject entry = content(req);
        String code = entry == null ? "9"
                : !knownUser(str(entry, "rnb_id"), str(entry, "rnb_key")) ? "1"
                : !seed("prizes.json").getAsJsonObject().has(str(entry, "k_id")) ? "2" : "0";
        String id = code.equals("0") ? append("prize_entries.json", entry) : "";
        return json(Map.of("responseCode", code, "detail", id));
    }

    /**
     * One file part "picture" or "movie", named &lt;id&gt;.ext, or with slot letters a/b/c&lt;id&gt;.ext;
     * stored as received/&lt;folder&gt;/&lt;name&gt; if the id was answered by the send before; the record
     * lists it under "files" as name → field.
     */
    private Reply upload(Request req, String list, String folder, boolean slotLetter) throws IOException {
        String field = req.parts.containsKey("movie") ? "movie" : "picture";
        Request.Part part = req.parts.get(field);
        if (part == null || !UPLOAD_NAME.matcher(part.fileName).matches()
                || (slotLetter && !part.fileName.matches("[abc].+"))) {
            return json(List.of(Map.of("responseCode", "9")));
        }
        String id = part.fileName.substring(slotLetter ? 1 : 0, part.fileName.lastIndexOf('.'));
        JsonArray all = stored(list).getAsJsonArray();
        JsonObject record = null;
        for (JsonElement e : all) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) {
                record = e.getAsJsonObject();
            }
        }
        if (record == null) {
            return json(List.of(Map.of("responseCode", "1")));
        }
        Path dir = Files.createDirectories(dataDir.resolve("received").resolve(folder));
        Files.write(dir.resolve(part.fileName), part.data);
        JsonObject files = record.has("files") ? record.getAsJsonObject("files") : new JsonObject();
        files.addProperty(part.fileName, field);
        record.add("files", files);
        save(list, all);
        return json(List.of(Map.of("responseCode", "0")));
    }

    // ---- helpers

    private boolean knownUser(String id, String key) throws IOException {
        JsonObject user = stored("users.json").getAsJsonObject().getAsJsonObject(id);
        return user != null && !key.isEmpty() && key.equals(str(user, "key"));
    }

    private boolean listed(String programList, String programId) throws IOException {
        for (JsonElement e : seed(programList).getAsJsonArray()) {
            if (programId.equals(str(e.getAsJsonObject(), "sys_program_id"))) {
                return true;
            }
        }
        return false;
    }

    /** The JSON text of file part "CT", or null. */
    private static JsonObject content(Request req) {
        Request.Part ct = req.parts.get("CT");
        return ct == null ? null : parseObject(new String(ct.data, StandardCharsets.UTF_8));
    }

    private static JsonObject parseObject(String s) {
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A value as text: "" for missing or null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Adds a record to a stored list under the next id and returns the id. */
    private String append(String list, JsonObject record) throws IOException {
        JsonArray all = stored(list).getAsJsonArray();
        String id = String.valueOf(all.size() + 1);
        record.addProperty("id", id);
        all.add(record);
        save(list, all);
        return id;
    }

    /** A file the server keeps in the data folder (an empty list or object if none yet). */
    private JsonElement stored(String name) throws IOException {
        Path p = dataDir.resolve(name);
        if (Files.exists(p)) {
            return JsonParser.parseString(Files.readString(p));
        }
        return name.equals("users.json") || name.equals("tokens.json") || name.equals("steps.json")
                ? new JsonObject() : new JsonArray();
    }

    private void save(String name, JsonElement value) throws IOException {
        Files.writeString(dataDir.resolve(name), PRETTY.toJson(value));
    }

    /** A seed file: from the data folder if it is there, else from the seed data. */
    private Path seedPath(String name) {
        Path p = dataDir.resolve(name);
        return Files.isRegularFile(p) ? p : seedDir.resolve(name);
    }

    private JsonElement seed(String name) throws IOException {
        return JsonParser.parseString(Files.readString(seedPath(name)));
    }

    /** A seed file as is, or null (404) if there is none. */
    private Reply file(String name) throws IOException {
        Path rel = Paths.get(name).normalize();
        if (rel.isAbsolute() || rel.startsWith("..")) {
            return null;
        }
        Path p = seedPath(rel.toString());
        if (!Files.isRegularFile(p)) {
            return null;
        }
        String type = name.endsWith(".json") ? "application/json; charset=UTF-8"
                : name.endsWith(".txt") ? "text/plain; charset=UTF-8"
                // the app reads pictures with URL.getContent(): a JVM has an image handler for image/*
                : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(p));
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json; charset=UTF-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }
}
