/*
 * Proxies a narrow set of Goyang MP4 camera streams for the WebView: supports() decides which URLs
 * qualify, and open() fetches one and hands its body back as a WebResourceResponse. Every answer
 * carries the same no-store, CORS and nosniff headers. Any refusal or upstream failure becomes an
 * empty 502 body instead of an exception. The upstream connection stays open while the WebView
 * reads the body, and closing that body releases it.
 */
package com.pelvania.control;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves allowlisted Goyang low-profile MP4 camera streams to the WebView.
 */
final class GoyangNativeStream {
    /**
     * Every part of the URL must match: https only, the exact host, the default port, no user
     * info, a path of /live1 or /live2 plus /video and digits plus .mp4, and a query of exactly
     * profile=low. For example, /live2/video17.mp4?profile=low passes, but adding &x=1 to the
     * query or using port 443 explicitly fails.
     */
    static boolean supports(Uri uri) {
        return "https".equals(uri.getScheme()) && "its.goyang.go.kr".equals(uri.getHost()) &&
            uri.getPort() == -1 && uri.getUserInfo() == null && uri.getPath() != null &&
            uri.getPath().matches("/live[12]/video[0-9]+\\.mp4") && "profile=low".equals(uri.getEncodedQuery());
    }

    static WebResourceResponse open(WebResourceRequest request) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("X-Content-Type-Options", "nosniff");
        HttpURLConnection connection = null;
        try {
            // Main-frame loads, methods other than GET and unsupported URLs all throw here, so
            // they share the catch below and get the same empty 502.
            if (request.isForMainFrame() || !"GET".equals(request.getMethod()) || !supports(request.getUrl())) {
                throw new IOException("not allowed");
            }
            connection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
            // Redirects are not followed, so a 3xx from upstream fails the status check below
            // instead of reaching a host that supports() never checked.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Range", "bytes=0-");
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Only 200, or 206 for the whole-file range asked above, is accepted; any other status
            // goes to the 502 path.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) throw new IOException("upstream status");
            // connection is assigned more than once, so it cannot be captured by the anonymous
            // class; this final copy can.
            HttpURLConnection active = connection;
            // The WebView owns this stream, and closing it is what disconnects the upstream
            // connection.
            InputStream body = new FilterInputStream(active.getInputStream()) {
                @Override public void close() throws IOException {
                    try { super.close(); } finally { active.disconnect(); }
                }
            };
            // The reply is labelled 200 whether upstream sent 200 or 206.
            return new WebResourceResponse("video/mp4", null, 200, "OK", headers, body);
        } catch (IOException error) {
            // This is null when the request was refused before a connection was opened.
            if (connection != null) connection.disconnect();
            return new WebResourceResponse("text/plain", "UTF-8", 502, "Bad Gateway", headers, new ByteArrayInputStream(new byte[0]));
        }
    }
}
