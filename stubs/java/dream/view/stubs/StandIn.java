/*
 * Stand-in for the servers that cannot be had here: the media portal (www.media-portal.example,
 * www.media-channel.example) and YouTube (www.youtube.com, gdata.youtube.com). It is not the app's
 * code. It listens on this machine as the JVM's HTTP and HTTPS proxy (http.proxyHost,
 * https.proxyHost, and a trust store with its own certificate, made by build.sh): plain requests
 * come in absolute form, HTTPS ones after a CONNECT, and it answers from its data files:
 * portal.tsv (type, id, baslik, detay, imagePath, video) and youtube.tsv (id, itag, yt:format, url).
 */
package dream.view.stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Serves each proxied connection on its own thread: the constructor loads both data files, opens
 * the key store, binds a loopback socket on a free port and sets the proxy and trust-store
 * properties, and a daemon thread accepts connections until the socket fails. serve reads one
 * request head; after a CONNECT it answers 200, wraps the same socket in TLS as the server side
 * and reads the inner request's head, taking the host from the CONNECT target. answer records each
 * request in requests, picks a body by host and path, and sends 404 when nothing matches.
 */
public class StandIn {

    private static final String KEYS = "build/standin.p12";
    private static final String PASSWORD = "standin";

    /** Every request's host and path with query, in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final List<String[]> items;
    private final List<String[]> videos;
    private final SSLContext tls;
    private final ServerSocket server;

    /** Starts the stand-in on a free port of this machine and points the JVM's proxies at it. */
    public StandIn(String portalData, String youtubeData) throws Exception {
        items = rows(portalData, 6);
        videos = rows(youtubeData, 4);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String port = String.valueOf(server.getLocalPort());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("javax.net.ssl.trustStore", KEYS);
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    private static List<String[]> rows(String file, int columns) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(Arrays.copyOf(line.split("\t", -1), columns));
        return rows;
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String[] request = readHead(plain.getInputStream());
            if (request[0].equals("CONNECT")) {
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                secure.setUseClientMode(false);
                String host = request[1].substring(0, request[1].indexOf(':'));
                try (SSLSocket s = secure) {
                    answer(URI.create("https://" + host + readHead(s.getInputStream())[1]), s.getOutputStream());
                }
            } else {
                answer(URI.create(request[1]), plain.getOutputStream());
            }
        } catch (Exception e) {
            // The client went away or sent what no client of the app sends.
        }
    }

    /** Reads a request's head and gives its method and target. */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0)
                throw new IOException("closed");
            head.write(b);
        }
        return head.toString("ISO-8859-1").split(" ", 3);
    }

    private void answer(URI uri, OutputStream out) throws IOException {
        requests.add(uri.getHost() + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        Map<String, String> query = new HashMap<String, String>();
        if (uri.getRawQuery() != null)
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        String path = uri.getPath();
        String id = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        String type = "text/xml; charset=utf-8";
        if (uri.getHost().endsWith("youtube.com")) {
            List<String[]> formats = new ArrayList<String[]>();
            String video = path.equals("/watch") ? query.get("v") : id;
            for (String[] row : videos)
                if (row[0].equals(video))
                    formats.add(row);
            if (path.equals("/watch")) {
                body = watchPage(formats).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (!formats.isEmpty() && path.startsWith("/feeds/api/videos/")) {
                body = videoEntry(formats).getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.equals("/xml.php")) {
            body = feed(query).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/img/")) {
            body = image(id);
            type = "image/png";
        } else if (path.endsWith(".m3u8")) {
            body = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n"
                    + id.replace(".m3u8", ".ts") + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.apple.mpegurl";
        } else if (path.endsWith(".ts")) {
            body = segment();
            type = "video/mp2t";
        }
        String status = body == null ? "404 Not Found" : "200 OK";
        if (body == null)
            body = status.getBytes(StandardCharsets.UTF_8);
        // Every answer closes the connection after one response and never reads the request's
        // headers or body, unlike a real HTTP/1.1 server, which can keep a connection open for
        // further requests.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /** The items of the asked type (and id), whose title or description holds every search word. */
    private String feed(Map<String, String> query) {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT).trim();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items>\n");
        for (String[] item : items) {
            String text = (item[2] + " " + item[3]).toLowerCase(Locale.ROOT);
            boolean found = item[0].equals(query.get("type")) && limit > 0
                    && (!query.containsKey("id") || item[1].equals(query.get("id")));
            for (String word : search.split("\\s+"))
                found &= text.contains(word);
            if (found) {
                limit--;
                xml.append("<item><id>").append(escape(item[1])).append("</id><baslik>").append(escape(item[2]))
                        .append("</baslik><detay>").append(escape(item[3])).append("</detay><imagePath>")
                        .append(escape(item[4])).append("</imagePath><video>").append(escape(item[5]))
                        .append("</video></item>\n");
            }
        }
        return xml.append("</items>\n").toString();
    }

    /** A watch page that carries the formats as url_encoded_fmt_stream_map; without formats, none. */
    private static String watchPage(List<String[]> formats) throws IOException {
        if (formats.isEmpty())
            return "<html><body><p>Video unavailable</p></body></html>\n";
        StringBuilder map = new StringBuilder();
        for (String[] f : formats)
            map.append(map.length() == 0 ? "" : ",").append("itag=").append(f[1]).append("&url=")
                    .append(URLEncoder.encode(f[3], "UTF-8"));
        return "<html><body><script>var args = {\"player\": \"url_encoded_fmt_stream_map="
                + URLEncoder.encode(map.toString(), "UTF-8") + "\"};</script></body></html>\n";
    }

    /** The video API's entry: one media:content a format. */
    private static String videoEntry(List<String[]> formats) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<entry xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\"><media:group>\n");
        for (String[] f : formats)
            xml.append("<media:content url=\"").append(escape(f[3])).append("\" yt:format=\"").append(f[2]).append("\"/>\n");
        return xml.append("</media:group></entry>\n").toString();
    }

    /** A solid image, its colour taken from the name, so that items tell apart. */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor(new Random(name.hashCode()).nextFloat(), 0.6f, 0.8f);
        for (int x = 0; x < 160; x++)
            for (int y = 0; y < 100; y++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** An MPEG-TS segment of null packets. */
    private static byte[] segment() {
        byte[] ts = new byte[188 * 8];
        Arrays.fill(ts, (byte) 0xff);
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
            ts[i + 1] = 0x1f;
            ts[i + 2] = (byte) 0xff;
            ts[i + 3] = 0x10;
        }
        return ts;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
