/*
 * Routes WebView loads for a dedicated player host: the page may pull only a fixed list of player
 * files, which are read from the bundled public assets with no-store and nosniff headers, and
 * every other request to that host gets an empty 403 or 404. Requests that
 * GoyangNativeStream.supports accepts are answered by GoyangNativeStream.open before the host is
 * checked.
 */
package com.pelvania.control;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 전용 플레이어 호스트에서는 허용된 지자체 플레이어 자산만 앱 번들에서 제공하고,
 * 그 외 요청은 Capacitor의 기본 처리에 넘깁니다.
 */
public final class MunicipalPlayerWebViewClient extends BridgeWebViewClient {
  private final Bridge bridge;

  public MunicipalPlayerWebViewClient(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
  }

  /**
   * Matches only the https scheme with this exact host, so http or any other host falls through to
   * the Capacitor client.
   */
  private static boolean isPlayer(Uri uri) {
    return "https".equals(uri.getScheme()) &&
      "mcctv-player.invalid".equals(uri.getHost());
  }

  private static boolean allowed(String path) {
    return "/gangneung-player.html".equals(path) ||
      "/municipal-webrtc-player.html".equals(path) ||
      "/municipal-webcodecs.js".equals(path) ||
      "/municipal-player/jquery.js".equals(path) || "/municipal-player/adapter.js".equals(path) ||
      "/municipal-player/real_webrtc_lib.js".equals(path) ||
      "/municipal-player/real_webrtc_handler.js".equals(path);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Returning true stops the WebView from loading the URL, so navigation on this host goes
    // through only for non-main-frame loads of listed paths.
    if (isPlayer(request.getUrl())) return request.isForMainFrame() || !allowed(request.getUrl().getPath());
    return super.shouldOverrideUrlLoading(view, request);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    if (GoyangNativeStream.supports(uri)) return GoyangNativeStream.open(request);
    if (!isPlayer(uri)) return super.shouldInterceptRequest(view, request);
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    // Refuses main-frame loads, any method other than GET, any explicit port (even :443), user
    // info, and unlisted paths.
    if (request.isForMainFrame() || !"GET".equals(request.getMethod()) || uri.getPort() != -1 ||
      uri.getUserInfo() != null || !allowed(uri.getPath())) {
      return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", headers,
        new ByteArrayInputStream(new byte[0]));
    }
    try {
      // Maps the path onto the bundled public folder, so /municipal-webcodecs.js is read as
      // public/municipal-webcodecs.js; paths ending in .html are served as text/html and
      // everything else as text/javascript.
      return new WebResourceResponse(uri.getPath().endsWith(".html") ? "text/html" : "text/javascript", "UTF-8",
        200, "OK", headers, bridge.getContext().getAssets().open("public" + uri.getPath()));
    } catch (IOException ignored) {
      return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", headers,
        new ByteArrayInputStream(new byte[0]));
    }
  }
}
