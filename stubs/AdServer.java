/*
 * A stand-in for the SDK's ad and sign-in server, which can't be had here. It is not the real
 * server: it keeps its players, apps and what it received in memory, and answers each PHP path
 * the SDK calls from what it is sent. Campaigns come from stubs/campaigns.tsv, files from
 * stubs/files/. It also serves as an HTTP proxy: with http.proxyHost=127.0.0.1 and
 * http.proxyPort=<port>, the fixed hosts the SDK names all reach it.
 *
 * Run: java stubs/AdServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdServer {

    static final String[] CAMPAIGN_KEYS = {"campId", "picAdd", "name", "description", "btnText", "btnKind",
            "tablighKindId", "vidAddress", "datetimeUpd", "canSkip", "ghalebId", "img1", "img2", "img3", "img4",
            "cafebazarLinkAnd", "playstoreLinkAnd", "intentAnd", "linkAnd", "phonenoAnd", "smsAnd",
            "androidPkgName", "vidOrientation"};
    static final String[] FILE_KEYS = {"picAdd", "vidAddress", "img1", "img2", "img3", "img4"};

    final HttpServer server;
    final Path dir;
    final Random random = new Random();
    final Map<String, String> apps = new HashMap<>();
    final List<Map<String, String>> players = new ArrayList<>();
    final Map<String, String> shareCodes = new HashMap<>();
    /** The campaigns of campaigns.tsv; getVideo.php leaves out a key that a campaign doesn't hold. */
    public final List<Map<String, String>> campaigns = new ArrayList<>();
    /** When 0 or more, a file's connection drops after that many bytes, as a network that fails mid-download. */
    public int dropFilesAfter = -1;
    /** Every request, its path under "path" beside its fields. */
    public final List<Map<String, String>> received = new ArrayList<>();

    public AdServer(int port, Path dir) throws IOException {
        this.dir = dir;
        List<String> rows = Files.readAllLines(dir.resolve("campaigns.tsv"), StandardCharsets.UTF_8);
        String[] head = rows.get(0).split("\t");
        for (String row : rows.subList(1, rows.size())) {
            String[] cells = row.split("\t", -1);
            Map<String, String> campaign = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++)
                campaign.put(head[i], cells[i]);
            campaigns.add(campaign);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What was received on the path ending with name. */
    public synchronized List<Map<String, String>> received(String name) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> fields : received)
            if (fields.get("path").endsWith(name))
                found.add(fields);
        return found;
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> fields = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), fields);
        parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), fields);
        System.out.println("AdServer " + exchange.getRequestMethod() + " " + path + " " + fields);
        Map<String, String> record = new LinkedHashMap<>(fields);
        record.put("path", path);
        received.add(record);
        if (path.startsWith("/GamesData/ADok/Files/")) {
            Path file = dir.resolve("files").resolve(path.substring(path.lastIndexOf('/') + 1));
            if (!Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            // files go out in chunks, with no Content-Length, as many servers send them
            byte[] bytes = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, 0);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes, 0, dropFilesAfter < 0 ? bytes.length : Math.min(dropFilesAfter, bytes.length));
            os.flush();
            if (dropFilesAfter >= 0)
                throw new IOException("connection dropped"); // the server closes it, the file unfinished
            os.close();
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        String answer;
        switch (name) {
            case "getServer.php": answer = getServer(host, fields); break;
            case "AddUser.php": answer = addUser(fields); break;
            case "LoginUser.php": answer = loginUser(fields); break;
            case "updateUser.php": answer = updateUser(fields); break;
            case "reqCode.php": answer = "{\"cTaied\":\"" + newCode() + "\"}"; break;
            case "addToUserApp.php": answer = addToUserApp(fields); break;
            case "getVideo.php": answer = getVideo(host, fields); break;
            case "SyncWeb.php":
            case "CrashReport.php":
                answer = md5("dtSend" + fields.get("playerId") + "**").equals(fields.get("md")) ? "1" : "0";
                break;
            default:
                send(exchange, 404, new byte[0]);
                return;
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    String getServer(String host, Map<String, String> fields) {
        String identifier = fields.get("Identifier");
        String appId = "-1";
        if (identifier != null && !identifier.isEmpty()) {
            apps.putIfAbsent(identifier, String.valueOf(apps.size() + 1));
            appId = apps.get(identifier);
        }
        return "{\"Server\":\"" + host + "\",\"appId\":\"" + appId + "\"}";
    }

    boolean deviceHash(Map<String, String> fields) {
        return md5(fields.get("imei") + fields.get("BRAND") + fields.get("MODEL")).equals(fields.get("h"));
    }

    String addUser(Map<String, String> fields) {
        if (!deviceHash(fields))
            return player(null, "-1");
        String phone = fields.get("phoneno");
        if (!"none".equals(phone) && byPhone(phone) != null)
            return player(null, "-2");
        return player(newPlayer(fields), newCode());
    }

    String loginUser(Map<String, String> fields) {
        Map<String, String> player = deviceHash(fields) ? byPhone(fields.get("phoneno")) : null;
        if (player == null)
            return "{\"pid\":\"-1\",\"plname\":\"-1\",\"plemail\":\"-1\",\"plphone\":\"-1\",\"cTaied\":\"-1\"}";
        return player(player, newCode());
    }

    String updateUser(Map<String, String> fields) {
        if (!deviceHash(fields))
            return player(null, "-1");
        Map<String, String> other = byPhone(fields.get("phoneno"));
        if (other != null && !other.get("pid").equals(fields.get("playerId")))
            return player(null, "-2");
        Map<String, String> player = null;
        for (Map<String, String> p : players)
            if (p.get("pid").equals(fields.get("playerId")))
                player = p;
        if (player == null)
            return player(newPlayer(fields), newCode());
        player.put("plname", fields.get("Name"));
        player.put("plemail", fields.get("email"));
        player.put("plphone", fields.get("phoneno"));
        return player(player, newCode());
    }

    String addToUserApp(Map<String, String> fields) {
        String key = fields.get("playerId") + "/" + fields.get("pkgName");
        shareCodes.putIfAbsent(key, "SH" + (shareCodes.size() + 1001));
        return "{\"shareCode\":\"" + shareCodes.get(key) + "\"}";
    }

    String getVideo(String host, Map<String, String> fields) {
        if (!md5(fields.get("playerId") + "arp").equals(fields.get("h")) || campaigns.isEmpty())
            return "-1";
        Map<String, String> campaign = null;
        String campid = fields.get("campid");
        if (campid != null) {
            for (Map<String, String> c : campaigns)
                if (c.get("campId").equals(campid))
                    campaign = c;
            if (campaign == null)
                return "-1";
        } else {
            int next = 0;
            for (int i = 0; i < campaigns.size(); i++)
                if (campaigns.get(i).get("campId").equals(fields.get("lastCampId")))
                    next = (i + 1) % campaigns.size();
            campaign = campaigns.get(next);
        }
        Map<String, String> answer = new LinkedHashMap<>();
        for (String key : CAMPAIGN_KEYS)
            if (campaign.containsKey(key))
                answer.put(key, campaign.get(key));
        for (String key : FILE_KEYS)
            answer.put(key, "http://" + host + "/GamesData/ADok/Files/" + campaign.get(key));
        return json(answer);
    }

    Map<String, String> newPlayer(Map<String, String> fields) {
        Map<String, String> player = new LinkedHashMap<>();
        player.put("pid", String.valueOf(players.size() + 101));
        player.put("plname", fields.get("Name"));
        player.put("plemail", fields.get("email"));
        player.put("plphone", fields.get("phoneno"));
        players.add(player);
        return player;
    }

    Map<String, String> byPhone(String phone) {
        for (Map<String, String> p : players)
            if (p.get("plphone").equals(phone) && !"none".equals(phone))
                return p;
        return null;
    }

    String player(Map<String, String> player, String code) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("pid", player == null ? "-1" : player.get("pid"));
        answer.put("plname", player == null ? "" : player.get("plname"));
        answer.put("plemail", player == null ? "" : player.get("plemail"));
        answer.put("plphone", player == null ? "" : player.get("plphone"));
        answer.put("cTaied", code);
        return json(answer);
    }

    String newCode() {
        return String.valueOf(10000 + random.nextInt(90000));
    }

    static String json(Map<String, String> values) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 1)
                sb.append(',');
            String v = e.getValue() == null ? "" : e.getValue().replace("\\", "\\\\").replace("\"", "\\\"");
            sb.append('"').append(e.getKey()).append("\":\"").append(v).append('"');
        }
        return sb.append('}').toString();
    }

    static void parse(String query, Map<String, String> fields) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    public static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AdServer server = new AdServer(port, Paths.get("stubs"));
        System.out.println("AdServer stand-in listening on 127.0.0.1:" + server.port());
    }
}
