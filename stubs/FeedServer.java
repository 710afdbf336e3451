/*
 * Stand-in for the podcast publisher's host and its Shoutcast stream server, which can't be had:
 * a small HTTP server on this machine that serves the files under a folder (RSS feeds, audio
 * files), streams a folder's live.wav on a loop as a live stream, and answers that stream's
 * Shoutcast status page, <stream>/7.html, with its listeners, bitrate and title.
 *
 * Start (from the repository): java stubs/FeedServer.java [port, default 8389] [folder, default stubs/www]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class FeedServer {
    private static final int MAX_LISTENERS = 32;

    private final File root;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    private FeedServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8389;
        HttpServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/www"));
        System.out.println("serving http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving the folder on localhost at the port; stop() the result to end it. */
    public static HttpServer start(int port, File root) throws IOException {
        final FeedServer feeds = new FeedServer(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                feeds.handle(exchange);
            } catch (IOException | InterruptedException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException, InterruptedException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        File live = new File(file, "live.wav");
        if (path.endsWith("/7.html") && new File(file.getParentFile(), "live.wav").isFile()) {
            send(exchange, 200, "text/html", statusPage(file.getParentFile()).getBytes(StandardCharsets.UTF_8));
        } else if (live.isFile()) {
            stream(exchange, Files.readAllBytes(live.toPath()));
        } else if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The Shoutcast 7.html line: current, status, peak, max and unique listeners, bitrate, title. */
    private synchronized String statusPage(File stream) throws IOException {
        byte[] wav = Files.readAllBytes(new File(stream, "live.wav").toPath());
        int kbits = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000;
        File titleFile = new File(stream, "title.txt");
        String title = titleFile.isFile() ? new String(Files.readAllBytes(titleFile.toPath()), StandardCharsets.UTF_8).trim() : "";
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners + ",1," + peakListeners
                + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + kbits + "," + title + "</body></html>";
    }

    /** Sends the WAV's header as an endless one, then its samples over and over at their own pace. */
    private void stream(HttpExchange exchange, byte[] wav) throws IOException, InterruptedException {
        synchronized (this) {
            if (listeners == MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            int data = 12;
            while (!new String(wav, data, 4, StandardCharsets.US_ASCII).equals("data")) {
                data += 8 + ByteBuffer.wrap(wav, data + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            }
            int byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            byte[] header = java.util.Arrays.copyOf(wav, data + 8);
            ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(data + 4, -1);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            for (int offset = data + 8; ; offset = offset + byteRate < wav.length ? offset + byteRate : data + 8) {
                out.write(wav, offset, Math.min(byteRate, wav.length - offset));
                out.flush();
                Thread.sleep(1000);
            }
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml") || name.endsWith(".rss")) {
            return "application/rss+xml";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }
}
