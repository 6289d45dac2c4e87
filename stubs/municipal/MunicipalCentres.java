// Stand-in for the municipal traffic centres (Jeju, Gunsan, Yongin, Geoje, Goyang), servers that can't be had here.
// One program in its own JVM: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, the centre chosen by the Host header,
// its cameras read from cameras.tsv beside it and every answer made from that data and the request. The build starts
// it before the tests and the start; it ends when the build that started it ends.
// Usage: java MunicipalCentres.java <cameras.tsv> <keystore.p12> <password> <Gunsan media host>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MunicipalCentres {
    record Camera(String centre, String name, String id, String lon, String lat) {}

    private static final Pattern MEDIA = Pattern.compile("/.*/([^/]+)/(index\\.m3u8|live\\.m3u8|seg(\\d+)\\.ts)");
    private static final Pattern GOYANG = Pattern.compile("/live[12]/video(\\d+)\\.mp4");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> mediaCentres = new ConcurrentHashMap<>(Map.of(
            "media1.jejuits.go.kr", "jeju", "its.yongin.go.kr", "yongin", "cctv.gklink.co.kr", "geoje"));
    private static List<Camera> cameras;
    private static String gunsanMedia;

    public static void main(String[] args) throws Exception {
        cameras = Files.readAllLines(Path.of(args[0])).stream().filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split("\t")).map(f -> new Camera(f[0], f[1], f[2], f[3], f[4])).collect(Collectors.toList());
        gunsanMedia = args[3];
        mediaCentres.put(gunsanMedia, "gunsan");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) { store.load(in, args[2].toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50), https)) {
            server.createContext("/", MunicipalCentres::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
    }

    private static List<Camera> of(String centre) {
        return cameras.stream().filter(camera -> camera.centre.equals(centre)).collect(Collectors.toList());
    }

    private static Camera find(String centre, String id) {
        return of(centre).stream().filter(camera -> camera.id.equals(id)).findFirst().orElse(null);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (host.equals("www.jejuits.go.kr") && path.equals("/jido/mainView.do")) {
                StringBuilder page = new StringBuilder("<html><body>\n");
                for (Camera camera : of("jeju")) {
                    page.append("<a href=\"#\" onclick=\"CctvOpenPop('n','").append(camera.name).append("','").append(camera.id).append("')\">")
                            .append(camera.name).append("</a>\n");
                }
                send(exchange, 200, "text/html; charset=UTF-8", withSession(exchange, page.append("</body></html>").toString()));
            } else if (host.equals("www.jejuits.go.kr") && path.equals("/jido/streamUrl.do") && post) {
                String id = URLDecoder.decode(body.replaceFirst("^.*\\bDEVICE_ID=([^&]*).*$", "$1"), StandardCharsets.UTF_8);
                String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
                boolean session = sessions.stream().anyMatch(value -> cookie.contains("JSESSIONID=" + value));
                send(exchange, 200, "application/json; charset=UTF-8", session && find("jeju", id) != null
                        ? "\"https://media1.jejuits.go.kr/hls/" + id + "/index.m3u8\""
                        : "{\"result\":\"fail\",\"message\":\"" + (session ? "unknown device" : "no session") + "\"}");
            } else if (host.equals("its.gunsan.go.kr") && path.equals("/openMainView.do")) {
                send(exchange, 200, "text/html; charset=UTF-8", withSession(exchange, "<html><body>군산</body></html>"));
            } else if (host.equals("its.gunsan.go.kr") && path.equals("/chart/selectCCTVList.do") && post) {
                send(exchange, 200, "application/json; charset=UTF-8", of("gunsan").stream()
                        .map(camera -> "{\"addr\":\"" + camera.name + "\",\"hhls\":\"http://" + gunsanMedia + "/media/" + camera.id
                                + "/index.m3u8\",\"gpsX\":" + camera.lon + ",\"gpsY\":" + camera.lat + "}")
                        .collect(Collectors.joining(",", "{\"rows\":[", "]}")));
            } else if (host.equals("its.goyang.go.kr")) {
                Matcher video = GOYANG.matcher(path);
                if (!video.matches() || find("goyang", video.group(1)) == null) send(exchange, 404, "text/plain", "");
                else ranged(exchange, "video/mp4", ("\0\0\0\u0018ftypisom" + path.repeat(8)).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                Matcher media = MEDIA.matcher(path);
                String centre = mediaCentres.get(host);
                if (centre == null || !media.matches() || find(centre, media.group(1)) == null) send(exchange, 404, "text/plain", "");
                else if (media.group(2).equals("live.m3u8")) { // a moved playlist: redirects to index.m3u8
                    exchange.getResponseHeaders().add("Location", "index.m3u8");
                    send(exchange, 302, "text/plain", "");
                } else if (media.group(3) == null) send(exchange, 200, "application/vnd.apple.mpegurl", playlist());
                else ranged(exchange, "video/mp2t", (media.group(1) + "/" + media.group(3) + " ").repeat(64).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    private static String withSession(HttpExchange exchange, String page) {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
        return page;
    }

    private static String playlist() {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < 3; i++) text.append("#EXTINF:2.0,\nseg").append(i).append(".ts\n");
        return text.toString();
    }

    private static void ranged(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (!range.matches()) { send(exchange, 200, type, bytes); return; }
        int from = Integer.parseInt(range.group(1));
        int to = range.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(range.group(2)), bytes.length - 1);
        exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        send(exchange, 206, type, Arrays.copyOfRange(bytes, from, to + 1));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The server closes after a "Connection: close" request; saying so keeps the client from reusing the connection.
        if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
