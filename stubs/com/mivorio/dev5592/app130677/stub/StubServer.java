/*
 * STUB SERVER (stubs/): a small local HTTP server, JDK only, that replaces the podcast hosts and
 * radio stations the app reads from on the internet. The app's data (res/values/arrays.xml) points
 * at it; the port is written only there and here. It serves, for any family name:
 *   GET /podcast/<Family>.rss        an RSS 2.0 feed with three episodes
 *   GET /audio/<Family>/<n>.mp3      n = 1..3: one small generated MP3 (ID3v2.3 tag + 3 s of silence)
 *   GET /radio/<Family>/stream       a live stream: silent MP3 frames, chunked and endless, paced at
 *                                    their bitrate, until the listener hangs up or the server stops
 *                                    (503 once MAX_LISTENERS are tuned in)
 *   GET /7.html                      the station status page (Shoutcast v1) of the whole server:
 *                                    <html><body>currentListeners,status,peakListeners,maxListeners,
 *                                    uniqueListeners,bitrate,songTitle</body></html>, counted from its
 *                                    own streams: open ones now, most at once and distinct client
 *                                    addresses since start(), status 1 while it runs
 * and 404 for anything else (so /audio/<Family>/missing.mp3 fails as a download should).
 * start() and stop() are for the tests and the start command; start() may be called many times.
 */
package com.mivorio.dev5592.app130677.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    public static final int PORT = 18352;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    /** Episodes per feed, numbered 1..EPISODES in feed order (newest first). */
    public static final int EPISODES = 3;

    /** What the ID3v2.3 tag of the served MP3 holds. */
    public static final String MP3_TITLE = "Stub Episode";
    public static final String MP3_ARTIST = "Stub Artist";
    public static final String MP3_ALBUM = "Stub Podcast";
    public static final String MP3_YEAR = "2024";
    public static final String MP3_COMMENT = "Three seconds of silence served by the stub server.";

    /** The MP3 is 125 MPEG-1 Layer III frames of 1152 samples at 48 kHz: exactly 3 s. */
    public static final int MP3_DURATION_MS = 3000;

    /** The live streams: the same silent frames (32 kbit/s), the station's limit and song title. */
    public static final int STREAM_BITRATE_KBPS = 32;
    public static final int MAX_LISTENERS = 32;
    public static final String STREAM_SONG_TITLE = "Stub Live Stream";

    private static final String[] TOPICS = {"Morning Notes", "Field Recordings", "Late Conversations"};
    private static final String[] PUB_DATES = {
            "Mon, 15 Jan 2024 08:00:00 +0000",
            "Mon, 08 Jan 2024 08:00:00 +0000",
            "Mon, 01 Jan 2024 08:00:00 +0000"};

    private static final Pattern FEED = Pattern.compile("/podcast/(\\w+)\\.rss");
    private static final Pattern AUDIO = Pattern.compile("/audio/(\\w+)/(\\d+)\\.mp3");
    private static final Pattern STREAM = Pattern.compile("/radio/(\\w+)/stream");
    private static final String STATUS_PAGE = "/7.html";

    /** One silent MPEG frame (1152 samples at 48 kHz: 24 ms), for the MP3 and the live streams. */
    private static final int FRAME_MS = 24;
    private static final byte[] MPEG_FRAME = mpegFrame();
    private static final byte[] MP3 = buildMp3();

    private static HttpServer server;
    private static ExecutorService executor;

    /** Station state since start(), guarded by STATION: streams open now, most at once, clients. */
    private static final Object STATION = new Object();
    private static int listeners;
    private static int peakListeners;
    private static final Set<String> listenerAddresses = new HashSet<>();

    private StubServer() {
    }

    /**
     * Starts the server on 127.0.0.1:PORT; does nothing when it is already up. Call stop() when
     * done: the JDK's dispatcher thread is not a daemon and keeps a JVM alive until then.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), PORT), 0);
        } catch (BindException e) {
            // Another copy of this class (e.g. in another Robolectric sandbox class loader) may
            // already serve the port: then there is nothing to do.
            if (answers()) {
                return;
            }
            throw new UncheckedIOException("port " + PORT + " is taken by something else", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", StubServer::handle);
        synchronized (STATION) {
            listeners = 0;
            peakListeners = 0;
            listenerAddresses.clear();
        }
        s.start();
        server = s;
    }

    /** Stops the server if this class started it. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        try {
            // Open streams end here: their connections are closed and their threads interrupted.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
        executor = null;
    }

    public static String feedUrl(String family) {
        return BASE_URL + "/podcast/" + family + ".rss";
    }

    public static String audioUrl(String family, int n) {
        return BASE_URL + "/audio/" + family + "/" + n + ".mp3";
    }

    public static String streamUrl(String family) {
        return BASE_URL + "/radio/" + family + "/stream";
    }

    /** Title of episode n (1..EPISODES) in the feed of family. */
    public static String episodeTitle(String family, int n) {
        return family + ": " + TOPICS[n - 1];
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if ((m = FEED.matcher(path)).matches()) {
                send(exchange, 200, "application/rss+xml; charset=UTF-8",
                        feed(m.group(1)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ((m = AUDIO.matcher(path)).matches()) {
                int n = Integer.parseInt(m.group(2));
                if (n >= 1 && n <= EPISODES) {
                    send(exchange, 200, "audio/mpeg", MP3);
                    return;
                }
            }
            if (STREAM.matcher(path).matches()) {
                stream(exchange);
                return;
            }
            if (path.equals(STATUS_PAGE)) {
                send(exchange, 200, "text/html; charset=UTF-8", statusPage().getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 404, "text/plain; charset=UTF-8",
                    ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Silent frames in chunks of 10 (240 ms), each chunk sent on time, until a write fails. */
    private static void stream(HttpExchange exchange) throws IOException {
        synchronized (STATION) {
            if (listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain; charset=UTF-8", "Station full\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            byte[] chunk = new byte[10 * MPEG_FRAME.length];
            for (int i = 0; i < 10; i++) {
                System.arraycopy(MPEG_FRAME, 0, chunk, i * MPEG_FRAME.length, MPEG_FRAME.length);
            }
            OutputStream out = exchange.getResponseBody();
            for (long next = System.currentTimeMillis(); ; next += 10 * FRAME_MS) {
                out.write(chunk);
                out.flush();
                Thread.sleep(Math.max(0, next + 10 * FRAME_MS - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up, or stop() closed the connection or interrupted this thread.
        } finally {
            synchronized (STATION) {
                listeners--;
            }
        }
    }

    private static String statusPage() {
        synchronized (STATION) {
            // The second field is fixed at 1 here, whereas a Shoutcast v1 server puts 0 there
            // while no source feeds the stream.
            return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + STREAM_BITRATE_KBPS + "," + STREAM_SONG_TITLE
                    + "</body></html>";
        }
    }

    private static String feed(String family) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\">\n<channel>\n")
                .append("<title>").append(family).append(" (stub feed)</title>\n")
                .append("<link>").append(BASE_URL).append("/</link>\n")
                .append("<description>Test episodes of ").append(family)
                .append(", served by the local stub server.</description>\n")
                .append("<language>en</language>\n");
        for (int n = 1; n <= EPISODES; n++) {
            String url = audioUrl(family, n);
            sb.append("<item>\n")
                    .append("<title>").append(episodeTitle(family, n)).append("</title>\n")
                    .append("<description>Part ").append(n).append(" of the ").append(family)
                    .append(" test series: ").append(TOPICS[n - 1].toLowerCase())
                    .append(", three quiet seconds long.</description>\n")
                    .append("<pubDate>").append(PUB_DATES[n - 1]).append("</pubDate>\n")
                    .append("<guid isPermaLink=\"false\">").append(family).append('-').append(n).append("</guid>\n")
                    .append("<enclosure url=\"").append(url).append("\" type=\"audio/mpeg\" length=\"")
                    .append(MP3.length).append("\"/>\n")
                    .append("</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    /** ID3v2.3 tag (TIT2, TPE1, TALB, TYER, COMM), then 125 silent MPEG-1 Layer III frames. */
    private static byte[] buildMp3() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", MP3_TITLE);
        textFrame(frames, "TPE1", MP3_ARTIST);
        textFrame(frames, "TALB", MP3_ALBUM);
        textFrame(frames, "TYER", MP3_YEAR);
        // COMM: encoding, language, empty short description (terminated), text
        byte[] comment = MP3_COMMENT.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream comm = new ByteArrayOutputStream();
        comm.write(0);
        comm.writeBytes("eng".getBytes(StandardCharsets.ISO_8859_1));
        comm.write(0);
        comm.writeBytes(comment);
        frame(frames, "COMM", comm.toByteArray());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = frames.size();
        out.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0,
                (byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f),
                (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f)});
        out.writeBytes(frames.toByteArray());

        for (int i = 0; i < MP3_DURATION_MS / FRAME_MS; i++) {
            out.writeBytes(MPEG_FRAME);
        }
        return out.toByteArray();
    }

    /**
     * MPEG-1 Layer III, no CRC, 32 kbit/s, 48 kHz, no padding, mono, original:
     * 144 * 32000 / 48000 = 96 bytes a frame; all-zero side info and data decode to silence.
     */
    private static byte[] mpegFrame() {
        byte[] mpegFrame = new byte[96];
        mpegFrame[0] = (byte) 0xFF;
        mpegFrame[1] = (byte) 0xFB;
        mpegFrame[2] = (byte) 0x14;
        mpegFrame[3] = (byte) 0xC4;
        return mpegFrame;
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, data, 1, bytes.length); // data[0] = 0: ISO-8859-1
        frame(out, id, data);
    }

    private static void frame(ByteArrayOutputStream out, String id, byte[] data) {
        int n = data.length;
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n, 0, 0});
        out.writeBytes(data);
    }

    /** True when the port already answers with one of this server's feeds. */
    private static boolean answers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl("Probe")).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return c.getResponseCode() == 200
                        && new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<rss");
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
