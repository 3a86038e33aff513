package com.callevex.stubs.opensubtitles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the OpenSubtitles XML-RPC server (api.opensubtitles.org/xml-rpc), which can't be reached here: LogIn,
 * QuickSuggest and SearchSubtitles, answered from the catalogue in stubs/host/opensubtitles/ (its accounts, and one
 * line per subtitle file), and each file's ZipDownloadLink served over HTTP on the same port as a zip holding it.
 * Run with `./start.sh --serve com.callevex.stubs.opensubtitles.OpenSubtitlesServer PORT`; the app finds it at
 * http://127.0.0.1:PORT/xml-rpc.
 */
public class OpenSubtitlesServer {
    /** Catalogue columns, as the API names them. */
    private static final List<String> COLUMNS = Arrays.asList("IDSubtitle", "IDSubtitleFile", "SubFileName", "MovieName",
            "MovieYear", "SubLanguageID", "LanguageName", "SeriesSeason", "SeriesEpisode", "SubEncoding");
    private static final String REFUSED = "401 Unauthorized";

    private final File dir;
    private final Map<String, String> accounts = new HashMap<>();
    private final List<Map<String, String>> catalogue = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private final HttpServer http;

    public OpenSubtitlesServer(File dir, int port) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(new File(dir, "accounts").toPath())) {
            String[] f = line.split("\t");
            if (f.length == 2) accounts.put(f[0], f[1]);
        }
        for (String line : Files.readAllLines(new File(dir, "catalogue").toPath())) {
            if (line.startsWith("#") || line.isBlank()) continue;
            Map<String, String> entry = new LinkedHashMap<>();
            String[] f = line.split("\t");
            for (int i = 0; i < COLUMNS.size(); i++) entry.put(COLUMNS.get(i), f[i]);
            catalogue.add(entry);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/xml-rpc", this::rpc);
        http.createContext("/zip/", this::zip);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void rpc(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        XmlRpcStreamServer server = new XmlRpcStreamServer() {
        };
        server.setHandlerMapping(name -> request -> call(name, request, base));
        try {
            server.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() throws IOException {
                    exchange.getResponseHeaders().set("Content-Type", "text/xml");
                    exchange.sendResponseHeaders(200, 0);
                    return exchange.getResponseBody();
                }

                public void close() {
                    exchange.close();
                }
            });
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private Object call(String method, XmlRpcRequest request, String base) {
        Map<String, Object> answer = new HashMap<>();
        if (method.equals("LogIn")) {
            // The language and user-agent parameters of LogIn are ignored. The API takes an empty
            // username and password as an anonymous login; here that is always refused, because
            // the accounts reader drops a line whose password field is empty.
            String password = accounts.get((String) request.getParameter(0));
            boolean known = password != null && password.equals(request.getParameter(1));
            String token = known ? UUID.randomUUID().toString().replace("-", "") : "";
            if (known) tokens.add(token);
            answer.put("token", token);
            answer.put("status", known ? "200 OK" : REFUSED);
            return answer;
        }
        if (!tokens.contains((String) request.getParameter(0))) {
            answer.put("status", REFUSED);
            return answer;
        }
        List<Map<String, String>> data = new ArrayList<>();
        if (method.equals("QuickSuggest")) {
            String query = ((String) request.getParameter(1)).toLowerCase(Locale.ROOT);
            for (Map<String, String> entry : catalogue) {
                Map<String, String> movie = new HashMap<>();
                movie.put("MovieName", entry.get("MovieName"));
                movie.put("MovieYear", entry.get("MovieYear"));
                if (entry.get("MovieName").toLowerCase(Locale.ROOT).contains(query) && !data.contains(movie)) data.add(movie);
            }
        } else if (method.equals("SearchSubtitles")) {
            // Only search by query is answered: criteria that hold only moviehash or imdbid and no
            // query match nothing, and the optional limit parameter is ignored.
            for (Object criteria : (Object[]) request.getParameter(1)) {
                for (Map<String, String> entry : catalogue) {
                    if (matches(entry, (Map<?, ?>) criteria)) data.add(describe(entry, base));
                }
            }
        } else {
            answer.put("status", "405 Method not allowed");
            return answer;
        }
        answer.put("status", "200 OK");
        answer.put("data", data.toArray());
        return answer;
    }

    /**
     * Every word of the query is a word of the title or its year; season, episode and languages, when sent, are equal.
     */
    private static boolean matches(Map<String, String> entry, Map<?, ?> criteria) {
        String query = (String) criteria.get("query");
        if (query == null || query.isBlank()) return false;
        List<String> words = new ArrayList<>(Arrays.asList(entry.get("MovieName").toLowerCase(Locale.ROOT).split("\\W+")));
        words.add(entry.get("MovieYear"));
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\W+")) {
            if (!words.contains(word)) return false;
        }
        String languages = (String) criteria.get("sublanguageid");
        boolean anyLanguage = languages == null || languages.isEmpty() || languages.equals("all");
        return (anyLanguage || Arrays.asList(languages.split(",")).contains(entry.get("SubLanguageID")))
                && same(criteria.get("season"), entry.get("SeriesSeason"))
                && same(criteria.get("episode"), entry.get("SeriesEpisode"));
    }

    private static boolean same(Object sent, String value) {
        return sent == null || sent.toString().isEmpty() || sent.toString().trim().replaceFirst("^0+(?=.)", "").equals(value);
    }

    private Map<String, String> describe(Map<String, String> entry, String base) {
        Map<String, String> info = new HashMap<>(entry);
        String file = entry.get("IDSubtitleFile");
        info.put("SubFormat", entry.get("SubFileName").replaceAll(".*\\.", ""));
        // Counts only the downloads made through this server since it started, per file id.
        info.put("SubDownloadsCnt", String.valueOf(downloads.getOrDefault(file, 0)));
        // the stand-in has no subtitle pages and no single-file downloads: every link leads to the zip
        for (String link : Arrays.asList("SubtitlesLink", "SubDownloadLink", "ZipDownloadLink")) info.put(link, base + "/zip/" + file);
        return info;
    }

    /** GET /zip/IDSubtitleFile: a zip holding that catalogue file. */
    private void zip(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/zip/".length());
        Map<String, String> entry = catalogue.stream().filter(e -> e.get("IDSubtitleFile").equals(id)).findFirst().orElse(null);
        if (entry == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry.get("SubFileName")));
            zip.write(Files.readAllBytes(new File(dir, entry.get("SubFileName")).toPath()));
        }
        downloads.merge(id, 1, Integer::sum);
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    public static void main(String[] args) throws IOException {
        OpenSubtitlesServer server = new OpenSubtitlesServer(new File("stubs/host/opensubtitles"), Integer.parseInt(args[0]));
        System.out.println("OpenSubtitles stand-in on http://127.0.0.1:" + server.getPort() + "/xml-rpc");
    }
}
