/*
 * Stand-in for the file-sharing API, its sign-in page and the app's config server, none of which
 * can be had here. It searches a folder of audio files for real, serves a file's bytes only with a
 * token it issued, issues tokens through a sign-in page that redirects, and serves a config file.
 *
 *   java stubs/server/FileApiServer.java PORT FOLDER [CONFIG_JSON]
 *
 * GET /search?query=Q&offset=N&limit=M  {"items":[{"id","name","size"}]}, names holding Q (any case)
 * GET /download/ID?oauth_token=T        the file's bytes; 401 without a token issued here
 * GET /oauth                            302 to /oauth/callback?oauth_token=NEW
 * GET /get-config                       the config file
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FileApiServer {

    public final HttpServer http;
    public final File folder;
    public final File config;
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public FileApiServer(int port, File folder, File config) throws IOException {
        this.folder = folder;
        this.config = config;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/search", this::search);
        http.createContext("/download/", this::download);
        http.createContext("/oauth", this::signIn);
        http.createContext("/get-config", this::config);
        http.start();
    }

    /** The address the app's "api-url" and "config-url" settings take. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A file's id: the hex of its name's UTF-8 bytes. */
    public static String id(String name) {
        StringBuilder id = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String word = query.getOrDefault("query", "").toLowerCase();
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        File[] files = folder.listFiles(f -> f.isFile() && f.getName().toLowerCase().contains(word));
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (int i = offset; i < Math.min(files.length, offset + limit); i++) {
            String name = files[i].getName().replace("\\", "\\\\").replace("\"", "\\\"");
            json.append(i > offset ? "," : "").append("{\"id\":\"").append(id(files[i].getName()))
                .append("\",\"name\":\"").append(name).append("\",\"size\":").append(files[i].length()).append('}');
        }
        send(exchange, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    void download(HttpExchange exchange) throws IOException {
        if (!tokens.contains(query(exchange).getOrDefault("oauth_token", ""))) {
            send(exchange, 401, "sign in first".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = exchange.getRequestURI().getPath().substring("/download/".length());
        File[] files = folder.listFiles(f -> f.isFile() && id(f.getName()).equals(id));
        if (files.length == 0) {
            send(exchange, 404, "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.readAllBytes(files[0].toPath()));
    }

    void signIn(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/oauth/callback")) {
            send(exchange, 200, "signed in".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        exchange.getResponseHeaders().set("Location", url() + "oauth/callback?oauth_token=" + token);
        send(exchange, 302, new byte[0]);
    }

    void config(HttpExchange exchange) throws IOException {
        if (null == config || !config.isFile()) {
            send(exchange, 404, "no config".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.readAllBytes(config.toPath()));
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : null == raw ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FileApiServer server = new FileApiServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? new File(args[2]) : null);
        System.out.println("stand-in file API at " + server.url() + " over " + server.folder.getAbsolutePath());
    }
}
