// Stand-in for the stations' internet radio servers, whose real addresses are not in the first
// commit: a SHOUTCAST-style server on localhost. It serves each station's live stream
// (/stream/<station>), its podcast RSS feed (/feed/<station>.xml), the episode MP3s it holds
// (/episodes/<file>, made here: silent MPEG-1 Layer III frames after an ID3v2.3 tag) and the
// SHOUTCAST v1 status page /7.html, computed from its own state. Anything else answers 404.
// Run: java stubs/RadioServer.java [port]   (port: args[0], else -Dradio.port, else 8000)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioServer {
    public static final int DEFAULT_PORT = 8000;
    private static final int BITRATE = 128, MAX_LISTENERS = 100;
    private static final long FRAME_NANOS = 1152L * 1_000_000_000L / 44100; // one frame: 26.1 ms
    private static final String STATION = "(radio1310[6-9][0-9])";
    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, no padding: 144 * 128000 / 44100 = 417 bytes.
    // Side info all zero: no main data, so it decodes to silence.
    private static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x90; FRAME[3] = (byte) 0xC4;
    }

    public static final class Episode {
        public final String file, title, artist, album, year, description;
        public final byte[] data;
        final int frames;

        Episode(String file, String title, String artist, String album, String year, String description, int seconds) {
            this.file = file; this.title = title; this.artist = artist; this.album = album; this.year = year;
            this.description = description;
            frames = (int) (seconds * 1_000_000_000L / FRAME_NANOS);
            ByteArrayOutputStream tags = new ByteArrayOutputStream();
            String[] fields = {"TIT2", title, "TPE1", artist, "TALB", album, "TYER", year};
            for (int i = 0; i < fields.length; i += 2) {
                byte[] text = fields[i + 1].getBytes(StandardCharsets.ISO_8859_1);
                tags.writeBytes(fields[i].getBytes(StandardCharsets.ISO_8859_1));
                int size = text.length + 1;
                tags.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
                tags.writeBytes(text);
            }
            int n = tags.size();
            ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
            mp3.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127)});
            mp3.writeBytes(tags.toByteArray());
            for (int i = 0; i < frames; i++) mp3.writeBytes(FRAME);
            data = mp3.toByteArray();
        }
    }

    private final List<Episode> episodes = Arrays.asList(
            new Episode("morning-show.mp3", "Morning Show", "Bay Hosts", "Chesapeake Mornings", "2015", "News and weather for the bay.", 2),
            new Episode("harbor-jazz.mp3", "Harbor Jazz", "Inner Harbor Trio", "Live at the Pier", "2016", "Jazz from the harbor.", 3),
            new Episode("county-talk.mp3", "County Talk", "Call-in Panel", "Talk of the Counties", "2017", "Listeners call in about local matters.", 4));
    private final long startNanos = System.nanoTime();
    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final ExecutorService pool;
    private int currentListeners, peakListeners;
    private volatile boolean statusPage = true;

    private RadioServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static RadioServer start(int port) throws IOException {
        return new RadioServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public void setStatusPage(boolean on) {
        statusPage = on;
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    // The stream plays the episodes in turn, from the server's start on.
    public String getSongTitle() {
        long total = 0;
        for (Episode e : episodes) total += e.frames;
        long frame = (System.nanoTime() - startNanos) / FRAME_NANOS % total;
        int i = 0;
        while (frame >= episodes.get(i).frames) frame -= episodes.get(i++).frames;
        return episodes.get(i).title;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.matches("/stream/" + STATION)) {
                stream(exchange);
            } else if (path.matches("/feed/" + STATION + "\\.xml")) {
                send(exchange, 200, "application/rss+xml", feed(path.substring(6, path.length() - 4)));
            } else if (path.equals("/7.html") && statusPage) {
                send(exchange, 200, "text/html", status());
            } else {
                Episode episode = null;
                for (Episode e : episodes) if (path.equals("/episodes/" + e.file)) episode = e;
                if (episode != null) send(exchange, 200, "audio/mpeg", episode.data);
                else send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) {
        synchronized (this) {
            // Listeners are counted here without limit, so a connection past MAX_LISTENERS is
            // still served, unlike SHOUTCAST, which refuses listeners once the server is full.
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }
        uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The reply is a plain HTTP 200 with only a Content-Type header. A SHOUTCAST v1 server
            // answers with an ICY status line and icy-* headers, and it can put song titles into
            // the stream when the client asks for metadata. Here the song title is found only on
            // /7.html.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(FRAME_NANOS / 1_000_000);
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the stream, or the server stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private byte[] status() {
        int current, peak;
        synchronized (this) {
            current = currentListeners;
            peak = peakListeners;
        }
        // The second field, the stream status, is always 1, and the fifth field counts every
        // address ever seen. Example reply: "2,1,5,100,3,128,Harbor Jazz". SHOUTCAST reports the
        // status as 0 when no source is connected.
        return ("<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + uniqueAddresses.size()
                + "," + BITRATE + "," + getSongTitle() + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] feed(String station) {
        String base = "http://localhost:" + getPort();
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(station).append("</title><link>").append(base).append("/stream/").append(station)
                .append("</link><description>Episodes of ").append(station).append("</description>\n");
        for (Episode e : episodes) {
            rss.append("<item><title>").append(e.title).append("</title><description>").append(e.description)
                    .append("</description><enclosure url=\"").append(base).append("/episodes/").append(e.file)
                    .append("\" length=\"").append(e.data.length).append("\" type=\"audio/mpeg\"/></item>\n");
        }
        return rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("radio.port", DEFAULT_PORT);
        RadioServer server = start(port);
        System.out.println("Radio server on http://localhost:" + server.getPort() + "/ (stream, feed, episodes, 7.html)");
    }
}
