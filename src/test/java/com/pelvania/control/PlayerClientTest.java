/*
 * Checks the WebViewClient the activity installs: which player-origin requests it answers from
 * bundled assets, which navigations it blocks or hands to another app, and how it answers Goyang
 * low-profile video requests. Requests are built by hand so the method and main-frame flag can be
 * set for each case.
 */
package com.pelvania.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerClientTest {
    /**
     * The player origin uses the reserved .invalid domain, so requests to it never reach a real
     * host and only the client answers them.
     */
    private static final String PLAYER = "https://mcctv-player.invalid";
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Harness.start().get();
        webView = Harness.webView(activity);
        client = shadowOf(webView).getWebViewClient();
    }

    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        // Only the URL, method and main-frame flag vary; the request is never a redirect, has no
        // gesture and carries no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private WebResourceResponse get(String url) {
        // A subresource GET, the only kind the player files are served for.
        return client.shouldInterceptRequest(webView, request(url, "GET", false));
    }

    @Test
    public void servesAllowedPlayerFilesAndRefusesTheRest() throws Exception {
        assertTrue(client instanceof MunicipalPlayerWebViewClient);
        WebResourceResponse jquery = get(PLAYER + "/municipal-player/jquery.js");
        assertEquals(200, jquery.getStatusCode());
        assertEquals("text/javascript", jquery.getMimeType());
        // Served bytes must equal the bundled asset under public/municipal-player.
        assertArrayEquals(activity.getAssets().open("public/municipal-player/jquery.js").readAllBytes(), jquery.getData().readAllBytes());
        assertEquals(200, get(PLAYER + "/municipal-player/adapter.js").getStatusCode());
        // Player-origin paths outside municipal-player get 403, as do main-frame loads and non-GET
        // methods even for an allowed file; a player page name gets 404.
        assertEquals(403, get(PLAYER + "/index.html").getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(webView, request(PLAYER + "/municipal-player/jquery.js", "GET", true)).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(webView, request(PLAYER + "/municipal-player/jquery.js", "POST", false)).getStatusCode());
        assertEquals(404, get(PLAYER + "/gangneung-player.html").getStatusCode());
    }

    @Test
    public void blocksNavigationToThePlayerAndHandsOtherUrlsToCapacitor() {
        assertTrue(client.shouldOverrideUrlLoading(webView, request(PLAYER + "/gangneung-player.html", "GET", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.example.com/", "GET", true)));
        // The player navigation started nothing, otherwise its intent would come before this
        // example.com view intent.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/", opened.getDataString());
        // The app's own localhost page is left for the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/index.html", "GET", true)));
    }

    @Test
    public void streamsGoyangLowProfileVideo() throws Exception {
        WebResourceResponse video = get("https://its.goyang.go.kr/live1/video2.mp4?profile=low");
        assertEquals(200, video.getStatusCode());
        assertEquals("video/mp4", video.getMimeType());
        // ISO-8859-1 maps each byte to one character, so the MP4 prefix can be compared as a
        // string.
        assertTrue(new String(video.getData().readAllBytes(), "ISO-8859-1").startsWith("\0\0\0\u0018ftypisom/live1/video2.mp4"));
        assertEquals(502, get("https://its.goyang.go.kr/live2/video99.mp4?profile=low").getStatusCode());
        // An unknown stream gets 502, while other profiles return null so the WebView fetches them
        // itself.
        assertNull(get("https://its.goyang.go.kr/live1/video2.mp4?profile=high"));
    }
}
