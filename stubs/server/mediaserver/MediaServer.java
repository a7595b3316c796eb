// Stand-in media server: a stream server and web host can't be had here, so this plain-JDK program
// serves the files of a folder on 127.0.0.1 (Content-Type by extension, Content-Length, Range),
// streams the folder's first audio file in a loop as a live stream at /live, and answers the live
// stream's stats page at /stats from its own counts, as one line
// <html><body>current,online,peak,max,unique,bitrate,title</body></html>.
// Start: java stubs/server/mediaserver/MediaServer.java 8765 stubs/server/media
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
    public static final int MAX_LISTENERS = 32;

    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("wav", "audio/wav"), Map.entry("mp3", "audio/mpeg"), Map.entry("ogg", "audio/ogg"),
            Map.entry("m4a", "audio/mp4"), Map.entry("aac", "audio/aac"), Map.entry("m3u", "audio/x-mpegurl"),
            Map.entry("m3u8", "audio/x-mpegurl"), Map.entry("pls", "audio/x-scpls"),
            Map.entry("rss", "application/rss+xml"), Map.entry("xml", "application/rss+xml"),
            Map.entry("html", "text/html"), Map.entry("htm", "text/html"), Map.entry("txt", "text/plain"),
            Map.entry("json", "application/json"), Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"));
    private static final Set<String> AUDIO = Set.of("wav", "mp3", "ogg", "m4a", "aac");

    private final int port;
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueAddresses = new HashSet<>();

    public MediaServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        new MediaServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("Media server on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return port;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + "/" + path;
    }

    /** The audio file /live streams: the folder's first audio file by name, or null. */
    public File liveFile() {
        File[] files = folder.listFiles(f -> f.isFile() && AUDIO.contains(extension(f.getName())));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0];
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/live")) {
                live(ex);
            } else if (path.equals("/stats")) {
                stats(ex);
            } else {
                file(ex, path.substring(1));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, String relative) throws IOException {
        File f = new File(folder, relative);
        if (relative.isEmpty() || !f.isFile()
                || !f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", "Not found: /" + relative);
            return;
        }
        long length = f.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] parts = range.substring(6).trim().split("-", 2);
            try {
                if (parts[0].isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(parts[1]));
                } else {
                    start = Long.parseLong(parts[0]);
                    if (!parts[1].isEmpty()) {
                        end = Math.min(end, Long.parseLong(parts[1]));
                    }
                }
            } catch (NumberFormatException e) {
                start = 0;
                end = length - 1;
            }
            if (start >= length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", "Range not satisfiable");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(count));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private void live(HttpExchange ex) throws IOException {
        File f = liveFile();
        if (f == null) {
            send(ex, 404, "text/plain", "No live stream");
            return;
        }
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            int chunk = Math.max(1, bitrate(f) * 1000 / 8 / 10); // a tenth of a second
            ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
            ex.getResponseHeaders().set("icy-name", title(f));
            ex.getResponseHeaders().set("icy-br", Integer.toString(bitrate(f)));
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int pos = 0;
            while (running) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = (pos + n) % data.length;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void stats(HttpExchange ex) throws IOException {
        File f = liveFile();
        String line;
        synchronized (this) {
            // A real stream server reports whether a source is connected; here online is 1
            // whenever the folder holds an audio file.
            line = currentListeners + "," + (f != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + uniqueAddresses.size() + "," + (f != null ? bitrate(f) : 0) + ","
                    + (f != null ? title(f) : "");
        }
        send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    /** Kilobits per second: a WAV file's own byte rate, else 128. */
    private static int bitrate(File f) throws IOException {
        if (extension(f.getName()).equals("wav")) {
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                byte[] h = new byte[32];
                in.readFully(h);
                int byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (h[31] & 0xff) << 24;
                return byteRate * 8 / 1000;
            }
        }
        // Any non-WAV file reports a fixed 128, whatever its encoding, where a stream server
        // reports the source's actual bitrate.
        return 128;
    }

    private static String title(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String contentType(String name) {
        return TYPES.getOrDefault(extension(name), "application/octet-stream");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
