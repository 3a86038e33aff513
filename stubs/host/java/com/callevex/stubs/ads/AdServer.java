package com.callevex.stubs.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the player's ad server (http://ads.example), which can't be reached here: serves the banner and the
 * portrait and landscape full-screen images over HTTP, each a plain one-colour image drawn from its line in
 * stubs/host/ads/catalogue (path, width, height, colour), in the format its name asks for; any other path is 404.
 * Run with `./start.sh --serve com.callevex.stubs.ads.AdServer PORT`; the app finds it through the setting
 * adServerUrl=http://127.0.0.1:PORT.
 */
public class AdServer {
    private final Map<String, String[]> catalogue = new HashMap<>();
    private final HttpServer http;

    public AdServer(File dir, int port) throws IOException {
        for (String line : Files.readAllLines(new File(dir, "catalogue").toPath())) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = line.split("\t");
            catalogue.put(f[0], f);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::image);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] ad = catalogue.get(path);
        if (ad == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(Integer.parseInt(ad[1]), Integer.parseInt(ad[2]), BufferedImage.TYPE_INT_RGB);
        int colour = Integer.parseInt(ad[3], 16);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, path.substring(path.lastIndexOf('.') + 1), bytes);
        exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(path));
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(new File("stubs/host/ads"), Integer.parseInt(args[0]));
        System.out.println("ad server on http://127.0.0.1:" + server.getPort());
    }
}
