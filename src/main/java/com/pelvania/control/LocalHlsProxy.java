/*
 * Runs a small HTTP server on a loopback port so a player can load HLS and media from a fixed
 * allowlist of municipal hosts. wrap() starts the server if needed and turns an allowed remote URL
 * into a local /hls URL that carries the original in its url query parameter. acceptLoop() hands
 * each socket to the worker pool. handle() parses the request and checks the target against the
 * allowlist again, then relay() fetches it upstream. relay() streams media straight through but
 * buffers playlists and rewrites every URI line to point back at this proxy, so later segment
 * requests also come here. Upstream failures go to an optional ErrorListener; server, running and
 * workers are shared between the caller and the accept thread.
 */
package com.pelvania.control;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

final class LocalHlsProxy implements Closeable {
    /**
     * stage is "manifest" or "segment". code is HTTP_ERROR, TLS_ERROR, NETWORK_TIMEOUT or
     * NETWORK_ERROR, and httpStatus is 0 when no HTTP status was received.
     */
    interface ErrorListener { void onError(String stage, String code, int httpStatus); }
    /**
     * This matches media.jejuits.go.kr and numbered variants such as media2.jejuits.go.kr,
     * ignoring case.
     */
    private static final Pattern JEJU_HOST = Pattern.compile("^media\\d*\\.jejuits\\.go\\.kr$", Pattern.CASE_INSENSITIVE);
    // The Gunsan media server; the mcctv.gunsan.host setting points it elsewhere, as the tests do.
    private static final String GUNSAN_HOST = System.getProperty("mcctv.gunsan.host", "211.114.87.164");
    private ExecutorService workers = Executors.newCachedThreadPool();
    private ServerSocket server;
    private Thread acceptThread;
    /**
     * This flag is volatile because the accept thread reads it while start() and close() write it
     * from other threads.
     */
    private volatile boolean running;
    /**
     * This field is read from worker threads, so it is volatile.
     */
    private volatile ErrorListener errorListener;

    void setErrorListener(ErrorListener listener) { errorListener = listener; }

    /**
     * Reading the field once into a local means a listener cleared between the null check and the
     * call cannot cause a NullPointerException.
     */
    private void report(String stage, String code, int status) {
        ErrorListener listener = errorListener;
        if (listener != null) listener.onError(stage, code, status);
    }

    synchronized void start() throws Exception {
        if (running && server != null && !server.isClosed()) return;
        // close() shuts the workers down, so a restart after it needs new ones.
        if (workers.isShutdown()) workers = Executors.newCachedThreadPool();
        server = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        running = true;
        acceptThread = new Thread(this::acceptLoop, "mcctv-hls-proxy");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    String wrap(String originalUrl) throws Exception {
        // start() must come first, because localUrl() reads the server's port.
        start();
        URL url = new URL(originalUrl);
        // A host outside the allowlist is rejected with IllegalArgumentException; nothing is
        // fetched here.
        if (!allowed(url)) throw new IllegalArgumentException("허용되지 않은 영상 주소: " + url.getHost()); return localUrl(url.toString());
    }

    private String localUrl(String url) throws Exception {
        String kind = new URL(url).getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8") ? "/playlist.m3u8" : "/segment";
        return "http://127.0.0.1:" + server.getLocalPort() + "/hls" + kind + "?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8.name());
    }

    /**
     * Yongin and gklink hosts are judged by MunicipalVideoPolicy. Jeju needs https, the default
     * port or 7001, and a path under /hls/. The Gunsan host needs plain http and a path under
     * /media/. Everything else is refused.
     */
    private boolean allowed(URL url) {
        if (MunicipalVideoPolicy.isYongin(url)) return true;
        if (MunicipalVideoPolicy.isGklink(url)) return true;
        String host = url.getHost();
        String path = url.getPath() == null ? "" : url.getPath();
        if ("https".equalsIgnoreCase(url.getProtocol()) && JEJU_HOST.matcher(host).matches()) return (url.getPort() == -1 || url.getPort() == 7001) && path.startsWith("/hls/");
        if ("http".equalsIgnoreCase(url.getProtocol()) && GUNSAN_HOST.equals(host)) return path.startsWith("/media/");
        return false;
    }

    /**
     * After close() the socket is closed and accept() throws; since running is already false by
     * then, that exception is not logged.
     */
    private void acceptLoop() {
        while (running) {
            try { Socket socket = server.accept(); workers.execute(() -> handle(socket)); }
            catch (Exception error) { if (running) Log.w("MCCTV-HLS", "accept failed", error); }
        }
    }

    /**
     * The request line and headers are read as ISO-8859-1 lines, and header names are lower-cased.
     * The headers are drained before the request is validated, but only range is used. The socket
     * has a 25-second read timeout and is closed when this method returns.
     */
    private void handle(Socket socket) {
        try (Socket client = socket) {
            client.setSoTimeout(25000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>(); String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) { int i = line.indexOf(':'); if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim()); }
            if (parts.length < 2) { send(client.getOutputStream(), 400, "text/plain; charset=utf-8", "잘못된 요청".getBytes(StandardCharsets.UTF_8)); return; }
            // OPTIONS gets a 204 whose headers from sendHeaders carry the CORS permissions, which
            // answers browser preflight requests.
            if ("OPTIONS".equalsIgnoreCase(parts[0])) { send(client.getOutputStream(), 204, "text/plain", new byte[0]); return; }
            String target = parts[1];
            int q = target.indexOf("?url=");
            if (!"GET".equalsIgnoreCase(parts[0]) || !target.startsWith("/hls") || q < 0) {
                send(client.getOutputStream(), 400, "text/plain; charset=utf-8", "잘못된 영상 요청".getBytes(StandardCharsets.UTF_8)); return;
            }
            // substring(q + 5) skips the five characters of "?url=" and decodes the rest as the
            // upstream URL.
            URL upstream = new URL(URLDecoder.decode(target.substring(q + 5), StandardCharsets.UTF_8.name()));
            // The allowlist is checked again because the query comes from whatever connects to the
            // port, not only from wrap().
            if (!allowed(upstream)) { send(client.getOutputStream(), 403, "text/plain; charset=utf-8", "허용되지 않은 영상 주소".getBytes(StandardCharsets.UTF_8)); return; }
            relay(client.getOutputStream(), upstream, headers.get("range"));
        } catch (Exception error) { Log.w("MCCTV-HLS", "request failed", error); }
    }

    private void relay(OutputStream out, URL upstream, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) upstream.openConnection();
        if (MunicipalVideoPolicy.isYongin(upstream)) YonginTls.configure((HttpsURLConnection) connection);
        // For gklink and Yongin hosts, a redirect is passed to the player instead of being followed,
        // its Location pointed back through this proxy.
        connection.setConnectTimeout(12000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(!MunicipalVideoPolicy.isGklink(upstream) && !MunicipalVideoPolicy.isYongin(upstream));
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/140 Mobile Safari/537.36");
        connection.setRequestProperty("Accept", "*/*"); connection.setRequestProperty("Accept-Encoding", "identity");
        if (JEJU_HOST.matcher(upstream.getHost()).matches()) connection.setRequestProperty("Referer", "https://www.jejuits.go.kr/");
        // The player's Range header is forwarded unchanged, so upstream can answer with 206 and a
        // Content-Range.
        if (range != null && !range.isEmpty()) connection.setRequestProperty("Range", range);
        try {
            int status = connection.getResponseCode();
            // An HTTP error is reported but still relayed to the player, with upstream's status
            // and error body.
            if (status >= 400) report(upstream.getPath().endsWith(".m3u8") ? "manifest" : "segment", "HTTP_ERROR", status);
            // getErrorStream() can return null; that case becomes an empty body below.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String type = connection.getContentType(), location = connection.getHeaderField("Location"), contentRange = connection.getHeaderField("Content-Range");
            // A response counts as a playlist when the path ends in .m3u8 or the content type
            // contains mpegurl, as in application/vnd.apple.mpegurl.
            boolean playlist = upstream.getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8") || (type != null && type.toLowerCase(Locale.ROOT).contains("mpegurl"));
            // Media is streamed without buffering, with upstream's length and Content-Range. An
            // unknown length of -1 drops the Content-Length header. The return still runs the
            // finally block.
            if ((status == 200 || status == 206) && !playlist && input != null) { sendHeaders(out, status, type == null ? "video/mp2t" : type, connection.getContentLengthLong(), contentRange == null ? "" : "Content-Range: " + contentRange + "\r\n"); try (InputStream media = input) { copy(media, out); } out.flush(); return; }
            byte[] body = input == null ? new byte[0] : readAll(input);
            if ((status == 200 || status == 206) && playlist) {
                String text = new String(body, StandardCharsets.UTF_8); StringBuilder rewritten = new StringBuilder();
                for (String line : text.split("\\r?\\n", -1)) { String value = line.trim(); if (!value.isEmpty() && !value.startsWith("#")) line = localUrl(new URL(upstream, value).toString()); rewritten.append(line).append('\n'); }
                body = rewritten.toString().getBytes(StandardCharsets.UTF_8); type = "application/vnd.apple.mpegurl";
            }
            // Redirects and errors are buffered and sent here. A Location header is resolved
            // against the upstream URL and rewritten to a local URL, so a redirect the player
            // follows comes back through the proxy.
            send(out, status, type == null ? "application/octet-stream" : type, body, location == null ? "" : "Location: " + localUrl(new URL(upstream, location).toString()) + "\r\n");
        } catch (Exception error) { report(upstream.getPath().endsWith(".m3u8") ? "manifest" : "segment", error instanceof SSLException ? "TLS_ERROR" : (error instanceof SocketTimeoutException ? "NETWORK_TIMEOUT" : "NETWORK_ERROR"), 0); throw error; }
        finally { connection.disconnect(); }
    }

    /**
     * Reads in 32 KiB chunks, skipping zero-length reads, until end of stream, and closes the
     * input.
     */
    private static byte[] readAll(InputStream input) throws Exception { try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[32768]; int count; while ((count = source.read(buffer)) >= 0) if (count > 0) output.write(buffer, 0, count); return output.toByteArray(); } }
    private static void copy(InputStream input, OutputStream output) throws Exception { byte[] buffer = new byte[32768]; int count; while ((count = input.read(buffer)) >= 0) if (count > 0) output.write(buffer, 0, count); }
    private static void send(OutputStream out, int status, String type, byte[] body) throws Exception { send(out, status, type, body, ""); }
    private static void send(OutputStream out, int status, String type, byte[] body, String extraHeaders) throws Exception { sendHeaders(out, status, type, body.length, extraHeaders); out.write(body); out.flush(); }
    private static void sendHeaders(OutputStream out, int status, String type, long length, String extraHeaders) throws Exception {
        // Only 2xx statuses get "OK" as the reason phrase; every other status gets "Error".
        String reason = status >= 200 && status < 300 ? "OK" : "Error";
        String lengthHeader = length >= 0 ? "Content-Length: " + length + "\r\n" : "";
        // Connection: close matches handle(), which serves one request per socket and then closes
        // it.
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\n" + lengthHeader + extraHeaders + "Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Headers: Range\r\nAccess-Control-Expose-Headers: Content-Length, Content-Range\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
    /**
     * running is cleared before the socket closes so the accept loop's exception is not logged,
     * and shutdownNow() interrupts the workers. start() can run again afterwards.
     */
    @Override public synchronized void close() { running = false; try { if (server != null) server.close(); } catch (Exception ignored) {} workers.shutdownNow(); }
}
