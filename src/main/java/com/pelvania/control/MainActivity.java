/*
 * Hosts the Capacitor bridge WebView, registers two plugins and exposes three JavaScript
 * interfaces to the page: MCCTVLocation for drive-mode location, MCCTVAuth for Kakao login and
 * MCCTVMunicipal for municipal video addresses backed by a LocalHlsProxy. Native results go back
 * to the page by evaluating calls to optional window callbacks. Location, municipal and
 * proxy-error messages are sent only while isTrustedAppPage accepts the loaded URL. The location
 * flow runs in this order: the page calls start, which sets driveLocationRequested and then either
 * asks for permission or registers listeners. The permission result and onResume re-register while
 * that flag stays set, and onPause, stop and onDestroy remove the listener.
 */
package com.pelvania.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/**
 * Implements the proxy's ErrorListener so that failures inside hlsProxy reach the page through
 * onError.
 */
public class MainActivity extends BridgeActivity implements LocalHlsProxy.ErrorListener {
    /**
     * onRequestPermissionsResult matches this code to tell the location request apart from
     * requests made by other parts of the bridge.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 4102;
    /**
     * Minimum interval and distance for GPS updates only; the network provider uses its own
     * literals of 3000 ms and 10 m.
     */
    private static final long LOCATION_MIN_TIME_MS = 2000L;
    private static final float LOCATION_MIN_DISTANCE_M = 5f;

    private LocationManager locationManager;
    private LocationListener driveLocationListener;
    /**
     * Records that the page asked for location. It is kept across onPause so that onResume can
     * re-register, and it is cleared only by stop or by a permission denial.
     */
    private boolean driveLocationRequested = false;
    private LocalHlsProxy hlsProxy;
    private MunicipalCctvBridge municipalBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so that the bridge built there includes
        // them.
        registerPlugin(MCCTVDevicePlugin.class);
        registerPlugin(MCCTVAppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        if (MCCTVDevicePlugin.keepScreenEnabled(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        IncidentSoundChannels.create(this);

        // 앱 실행 초기에 Kakao Native App Key로 카카오 로그인 모듈을 한 번 초기화한다.
        MCCTVKakaoLogin.initialize(getApplicationContext(), getString(R.string.kakao_native_app_key));

        // These run after super.onCreate because bridge and its WebView exist only afterwards;
        // each helper returns early if either is missing.
        configureVideoPlayback();
        applySystemBarInsetsToWebView();
        installDriveLocationBridge();
        installAuthBrowserBridge();
        installMunicipalBridge();
    }

    private void configureVideoPlayback() {
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        // Lets video start without a user tap and draws the WebView on a hardware layer.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /*
     * WebView 자체에 시스템 바/디스플레이 컷아웃 inset을 margin(또는 padding)으로 적용해
     * 페이지의 상단/하단이 시스템 바 영역에 겹치지 않게 한다.
     */
    private void applySystemBarInsetsToWebView() {
        if (bridge == null || bridge.getWebView() == null) return;
        View webView = bridge.getWebView();
        // Clears any padding so that only the insets applied below offset the page.
        webView.setPadding(0, 0, 0, 0);

        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
                // Layout params are reassigned only when a margin differs, so a repeated inset
                // dispatch with the same values does not request a new layout; e.g. a status bar
                // inset of top=63 against topMargin=0 triggers one update, and the next identical
                // dispatch does nothing.
                if (margin.leftMargin != bars.left
                        || margin.topMargin != bars.top
                        || margin.rightMargin != bars.right
                        || margin.bottomMargin != bars.bottom) {
                    margin.leftMargin = bars.left;
                    margin.topMargin = bars.top;
                    margin.rightMargin = bars.right;
                    margin.bottomMargin = bars.bottom;
                    view.setLayoutParams(margin);
                }
            } else {
                // Falls back to padding when the parent's layout params carry no margins.
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            // Returns the insets unconsumed, so later listeners and child views still receive
            // them.
            return windowInsets;
        });
        // Asks for a dispatch now so that the listener runs for the current window state, not only
        // on the next change.
        ViewCompat.requestApplyInsets(webView);
    }

    private void installDriveLocationBridge() {
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        // startDriveLocationUpdates does nothing while this field is still null.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        webView.addJavascriptInterface(new DriveLocationBridge(), "MCCTVLocation");
    }

    private void installAuthBrowserBridge() {
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        webView.addJavascriptInterface(new AuthBrowserBridge(), "MCCTVAuth");
    }

    private void installMunicipalBridge() {
        if (bridge == null || bridge.getWebView() == null) return;
        // Replaces the bridge's WebViewClient with MunicipalPlayerWebViewClient.
        bridge.setWebViewClient(new MunicipalPlayerWebViewClient(bridge));
        // The proxy is built first because the municipal bridge receives it; onDestroy closes
        // both.
        hlsProxy = new LocalHlsProxy();
        hlsProxy.setErrorListener(this);
        municipalBridge = new MunicipalCctvBridge(this, hlsProxy);
        bridge.getWebView().addJavascriptInterface(municipalBridge, "MCCTVMunicipal");
    }

    /*
     * 지자체 영상 주소 발급 결과를 WebView의 JS로 돌려보낸다.
     */
    void sendMunicipalResult(String id, JSONObject body) {
        // id is quoted into a JS string literal and body is inlined as JSON object text; e.g. id
        // "a1" gives mcctvMunicipalResult("a1",{...}). The && guard skips the call if the page has
        // not defined the function.
        evaluateOnTrustedPage("window.mcctvMunicipalResult&&window.mcctvMunicipalResult(" + JSONObject.quote(id) + "," + body + ");");
    }

    /*
     * Reports a local HLS proxy failure to the page.
     */
    @Override
    public void onError(String stage, String code, int httpStatus) {
        try {
            // httpStatus is stored as a JSON number next to the two string fields; JSON errors are
            // swallowed, so nothing is sent then.
            JSONObject payload = new JSONObject();
            payload.put("stage", stage);
            payload.put("code", code);
            payload.put("httpStatus", httpStatus);
            evaluateOnTrustedPage("window.mcctvHlsProxyError&&window.mcctvHlsProxyError(" + payload + ");");
        } catch (Exception ignored) {
        }
    }

    /*
     * Runs the script on the UI thread, where getUrl() may be called, and only while the app page is loaded.
     */
    private void evaluateOnTrustedPage(String js) {
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        // The page check runs inside the posted task, so if the page navigates before the task
        // runs, the script is dropped.
        runOnUiThread(() -> {
            if (isTrustedAppPage()) webView.evaluateJavascript(js, null);
        });
    }

    /**
     * WebView calls JavascriptInterface methods off the main thread, so each method here moves its
     * work to the UI thread before reading the URL or starting activities.
     */
    public class AuthBrowserBridge {
        @JavascriptInterface
        public void openKakaoLogin(String rawUrl) {
            runOnUiThread(() -> {
                if (!isTrustedAppPage()) return;
                try {
                    Uri uri = Uri.parse(rawUrl);
                    // The URL is opened only when scheme, host and exact path all match; any other
                    // URL, or a parse failure, is ignored without any reply to the page.
                    if (!"https".equalsIgnoreCase(uri.getScheme())) return;
                    if (!"kauth.kakao.com".equalsIgnoreCase(uri.getHost())) return;
                    if (!"/oauth/authorize".equals(uri.getPath())) return;
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // ACTION_VIEW hands the URL to an external browser; if no app handles it, the
                    // exception is caught and nothing happens.
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            });
        }

        /* SDK 기반 카카오 로그인 경로. */
        @JavascriptInterface
        public void loginWithKakao() {
            runOnUiThread(() -> {
                if (!isTrustedAppPage()) return;
                // Whatever the login helper reports, token or error, is forwarded unchanged to
                // sendKakaoNativeResult.
                MCCTVKakaoLogin.login(MainActivity.this, (accessToken, errorCode, errorMessage) -> {
                    sendKakaoNativeResult(accessToken, errorCode, errorMessage);
                });
            });
        }
    }

    /*
     * SDK 카카오 로그인 결과를 WebView의 JS로 돌려보낸다.
     */
    private void sendKakaoNativeResult(String accessToken, String errorCode, String errorMessage) {
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        runOnUiThread(() -> {
            try {
                JSONObject payload = new JSONObject();
                // ok is true only for a non-null, non-empty token; e.g. token "" with no error
                // code yields {"ok":false,"accessToken":""}.
                payload.put("ok", accessToken != null && !accessToken.isEmpty());
                if (accessToken != null) payload.put("accessToken", accessToken);
                if (errorCode != null) payload.put("error", errorCode);
                if (errorMessage != null) payload.put("message", errorMessage);
                String js = "window.mcctvKakaoNativeResult&&window.mcctvKakaoNativeResult(" + payload.toString() + ");";
                webView.evaluateJavascript(js, null);
            } catch (Exception ignored) {
            }
        });
    }

    boolean isTrustedAppPage() {
        if (bridge == null || bridge.getWebView() == null) return false;
        String url = bridge.getWebView().getUrl();
        if (url == null) return false;
        // Any page served from the bundled asset folder is accepted by prefix alone.
        if (url.startsWith("file:///android_asset/")) return true;
        // 호스트가 정확히 localhost인 앱 내부 페이지만 신뢰한다.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return "localhost".equals(uri.getHost())
                && ("https".equals(scheme) || "http".equals(scheme) || "capacitor".equals(scheme));
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough to proceed.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /*
     * 운전자 주행모드: Android 앱 위치 권한을 확인하고,
     * LocationManager로 GPS/네트워크 위치를 읽은 뒤 JS로 전달한다.
     */
    @SuppressLint({"MissingPermission", "InlinedApi"})
    private void startDriveLocationUpdates() {
        // Runs only after the page called start and the manager was obtained in onCreate.
        if (!driveLocationRequested || locationManager == null) return;
        if (!hasLocationPermission()) {
            sendLocationStatus("error", "위치 권한이 필요합니다.", true);
            return;
        }

        // Removes any earlier listener first, so repeated start calls or resumes never leave two
        // listeners registered.
        stopDriveLocationUpdates();
        driveLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                sendLocation(location);
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Fires for either provider, not only GPS.
                sendLocationStatus("status", "GPS 신호 확인 중…", false);
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Only a disabled GPS provider is reported; turning off the network provider sends
                // nothing.
                if (LocationManager.GPS_PROVIDER.equals(provider)) {
                    sendLocationStatus("error", "GPS가 꺼져 있습니다. 위치 서비스를 켜주세요.", false);
                }
            }
        };

        // Each provider is tried in its own try block, so a SecurityException from GPS does not
        // skip the network provider. registered is true if at least one provider was registered.
        boolean registered = false;
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_TIME_MS, LOCATION_MIN_DISTANCE_M, driveLocationListener);
                registered = true;
                // The last known fix is sent at once so the page can show a position before the
                // first update; it may be old.
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) sendLocation(last);
            }
        } catch (SecurityException ignored) {
        }
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 10f, driveLocationListener);
                registered = true;
                Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (last != null) sendLocation(last);
            }
        } catch (SecurityException ignored) {
        }

        // With neither provider enabled, the page gets a non-fatal error instead of a waiting
        // status.
        if (registered) {
            sendLocationStatus("status", "GPS 위치 수신 대기…", false);
        } else {
            sendLocationStatus("error", "위치 서비스가 꺼져 있습니다.", false);
        }
    }

    private void stopDriveLocationUpdates() {
        if (locationManager != null && driveLocationListener != null) {
            try { locationManager.removeUpdates(driveLocationListener); } catch (SecurityException ignored) {}
        }
        // The field is cleared even when removeUpdates threw, so the next start builds a new
        // listener.
        driveLocationListener = null;
    }

    private void sendLocation(Location location) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "location");
            payload.put("lat", location.getLatitude());
            payload.put("lon", location.getLongitude());
            // Accuracy, speed and bearing become JSON null when the fix lacks them, rather than 0.
            payload.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
            payload.put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
            payload.put("bearing", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
            payload.put("time", location.getTime());
            sendToWebView(payload);
        } catch (Exception ignored) {}
    }

    private void sendLocationStatus(String type, String message, boolean fatal) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", type);
            payload.put("message", message);
            payload.put("fatal", fatal);
            sendToWebView(payload);
        } catch (Exception ignored) {}
    }

    private void sendToWebView(JSONObject payload) {
        if (bridge == null || bridge.getWebView() == null) return;
        // Every caller in this class runs on the main thread (listener callbacks use the
        // registering thread's looper), so getUrl is read on the UI thread here.
        if (!isTrustedAppPage()) return;
        WebView webView = bridge.getWebView();
        String js = "window.onMcctvNativeLocation && window.onMcctvNativeLocation(" + payload.toString() + ");";
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // super runs first so that plugin permission requests are still handled; other request
        // codes stop here.
        if (requestCode != LOCATION_PERMISSION_REQUEST) return;
        if (hasLocationPermission()) {
            if (driveLocationRequested) startDriveLocationUpdates();
        } else {
            // Clearing the flag on denial keeps onResume from retrying registration.
            driveLocationRequested = false;
            sendLocationStatus("error", "위치 권한이 거부되어 주행모드를 시작할 수 없습니다.", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop while the activity is paused; the flag is kept for onResume.
        stopDriveLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (driveLocationRequested && hasLocationPermission()) {
            startDriveLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        stopDriveLocationUpdates();
        // The municipal bridge is closed before the proxy it was given.
        if (municipalBridge != null) municipalBridge.close();
        if (hlsProxy != null) hlsProxy.close();
        super.onDestroy();
    }

    public class DriveLocationBridge {
        @JavascriptInterface
        public void start() {
            runOnUiThread(() -> {
                if (!isTrustedAppPage()) return;
                // The flag is set before the permission check so that onRequestPermissionsResult
                // knows to start updates once access is granted.
                driveLocationRequested = true;
                if (!hasLocationPermission()) {
                    sendLocationStatus("status", "위치 권한 요청 중…", false);
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            },
                            LOCATION_PERMISSION_REQUEST
                    );
                } else {
                    startDriveLocationUpdates();
                }
            });
        }

        @JavascriptInterface
        public void stop() {
            runOnUiThread(() -> {
                if (!isTrustedAppPage()) return;
                // The flag is cleared before removal so that a later onResume does not restart
                // updates.
                driveLocationRequested = false;
                stopDriveLocationUpdates();
            });
        }
    }
}
