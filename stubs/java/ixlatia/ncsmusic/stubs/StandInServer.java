/*
 * Stand-in for the outside servers the app talks to: the host of its remote tracks and podcast
 * feeds, and a live-stream server with its SHOUTcast-style status page /7.html.
 * Serves the files under stubs/files (from the working directory) on 127.0.0.1, streams one of its
 * audio files in a loop on /stream and answers /7.html from its own stream-connection counters.
 * Run: java stubs/java/ixlatia/ncsmusic/stubs/StandInServer.java 8642
 */
package ixlatia.ncsmusic.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    public static final int MAX_LISTENERS = 100;
    public static final int BITRATE = 128;

    private final Path root;
    private final Path streamFile;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;

    private StandInServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        File[] audio = this.root.resolve("audio").toFile().listFiles();
        Arrays.sort(audio);
        streamFile = audio[0].toPath();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(Paths.get("stubs", "files"), port);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.sendResponseHeaders(405, -1);
            } else if (ex.getRequestURI().getPath().equals("/stream")) {
                stream(ex);
            } else if (ex.getRequestURI().getPath().equals("/7.html")) {
                send(ex, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, contentType(file.getFileName().toString()), Files.readAllBytes(file));
                }
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String status() {
        // The second field, the stream status, is fixed at 1, and the last field is the stream
        // file's name. A SHOUTcast server gives its live status and the current song's title
        // there.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size()
                + "," + BITRATE + "," + streamFile.getFileName() + "</body></html>";
    }

    private void stream(HttpExchange ex) throws IOException {
        // Every stream goes out as audio/mpeg whatever the file's format, and without the icy-
        // headers a SHOUTcast server sends with its stream.
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        byte[] data = Files.readAllBytes(streamFile);
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            listeners.merge(address, 1, Integer::sum);
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(200, 0);
            // A tenth of a second of the bitrate at a time, the file over and over.
            int chunk = BITRATE * 1000 / 8 / 10;
            for (int pos = 0; ; pos = (pos + chunk) % data.length) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the server stopped
        } finally {
            synchronized (this) {
                current--;
                if (listeners.merge(address, -1, Integer::sum) == 0) {
                    listeners.remove(address);
                }
            }
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "ogg": return "audio/ogg";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "xml": return "application/rss+xml";
            case "html": return "text/html";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ serving stubs/files");
    }
}
