/*
 * Checks the page bridges MainActivity binds and other start-up effects: the drive location
 * bridge, the Kakao sign-in bridge, window inset handling and notification channels. Each test
 * starts a fresh activity, sets permission and provider state through Robolectric shadows, then
 * reads the JSON the app passes to window.onMcctvNativeLocation or window.mcctvKakaoNativeResult
 * from the scripts Harness records. Kakao answers are set per test on UserApiClient and cleared in
 * setup, so none carries over between tests.
 */
package com.pelvania.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.user.UserApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {
    /**
     * The page callback that receives location status, fixes and errors.
     */
    private static final String LOCATION = "window.onMcctvNativeLocation";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shadow of the activity's LocationManager, used to switch providers, inject fixes and count
     * registered listeners.
     */
    private ShadowLocationManager locations;
    private MainActivity.DriveLocationBridge drive;
    private MainActivity.AuthBrowserBridge auth;

    @Before
    public void start() {
        controller = Harness.start();
        activity = controller.get();
        locations = shadowOf(activity.getSystemService(LocationManager.class));
        drive = Harness.bound(activity, "MCCTVLocation");
        auth = Harness.bound(activity, "MCCTVAuth");
        // UserApiClient.getInstance is shared across tests, so answers set by an earlier test must
        // be cleared here.
        UserApiClient.getInstance().setTalkAnswer(null);
        UserApiClient.getInstance().setAccountAnswer(null);
    }

    private void grantLocation() {
        // Grants fine location to the application, so the activity's permission check passes
        // without a request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void sendsWaitingStatusThenLocationsUntilStopped() throws Exception {
        grantLocation();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With permission and GPS on, start first reports a waiting status before any fix.
        drive.start();
        assertEquals("GPS 위치 수신 대기…", Harness.argument(LOCATION).getString("message"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.25);
        fix.setTime(1000L);
        // The fix sets only position and time, so accuracy, speed and bearing must arrive as JSON
        // null rather than zero.
        locations.simulateLocation(fix);
        JSONObject payload = Harness.argument(LOCATION);
        assertEquals("location", payload.getString("type"));
        assertEquals(37.5, payload.getDouble("lat"), 0);
        assertEquals(127.25, payload.getDouble("lon"), 0);
        assertTrue(payload.isNull("accuracy") && payload.isNull("speed") && payload.isNull("bearing"));
        // Updates stay registered until stop, which must remove every listener.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        drive.stop();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void asksForPermissionAndStopsAfterADenial() throws Exception {
        // Without permission, start sends a requesting status and asks for permission with request
        // code 4102.
        drive.start();
        assertEquals("위치 권한 요청 중…", Harness.argument(LOCATION).getString("message"));
        assertEquals(4102, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is fed back under the same code and must become a fatal error payload.
        activity.onRequestPermissionsResult(4102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject denied = Harness.argument(LOCATION);
        assertTrue(denied.getBoolean("fatal"));
        assertEquals("error", denied.getString("type"));
        // Granting later and cycling pause and resume must not restart tracking: still only the
        // two payloads and no listeners.
        grantLocation();
        controller.pause().resume();
        assertEquals(2, Harness.arguments(LOCATION).size());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void reportsLocationOffAndIgnoresUntrustedPages() throws Exception {
        grantLocation();
        // With both providers off, start reports that location services are off instead of
        // registering.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        drive.start();
        assertEquals("위치 서비스가 꺼져 있습니다.", Harness.argument(LOCATION).getString("message"));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // After the WebView moves to another origin, start does nothing even with GPS now on: no
        // second payload and no listener.
        Harness.webView(activity).loadUrl("https://www.example.com/");
        drive.start();
        assertEquals(1, Harness.arguments(LOCATION).size());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void opensOnlyKakaoAuthorizeUrls() {
        // Only https authorize URLs on kauth.kakao.com open a view intent; the host, scheme and
        // path variants below must start no activity.
        auth.openKakaoLogin("https://kauth.kakao.com/oauth/authorize?client_id=app");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://kauth.kakao.com/oauth/authorize?client_id=app", opened.getDataString());
        auth.openKakaoLogin("https://kauth.example.com/oauth/authorize");
        auth.openKakaoLogin("http://kauth.kakao.com/oauth/authorize");
        auth.openKakaoLogin("https://kauth.kakao.com/oauth/token");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void returnsKakaoLoginResults() throws Exception {
        // Before KakaoTalk is installed, the account answer supplies the token that reaches the
        // page.
        UserApiClient.getInstance().setAccountAnswer(new OAuthToken("token-1"));
        auth.loginWithKakao();
        JSONObject ok = Harness.argument("window.mcctvKakaoNativeResult");
        assertTrue(ok.getBoolean("ok"));
        assertEquals("token-1", ok.getString("accessToken"));

        PackageInfo talk = new PackageInfo();
        talk.packageName = "com.kakao.talk";
        // Installing the KakaoTalk package brings the talk answer into play; a Cancelled client
        // error must reach the page as error cancelled.
        shadowOf(activity.getPackageManager()).installPackage(talk);
        UserApiClient.getInstance().setTalkAnswer(new ClientError(ClientErrorCause.Cancelled, "cancel"));
        auth.loginWithKakao();
        JSONObject cancelled = Harness.argument("window.mcctvKakaoNativeResult");
        assertFalse(cancelled.getBoolean("ok"));
        assertEquals("cancelled", cancelled.getString("error"));

        UserApiClient.getInstance().setAccountAnswer(null);
        // A failing talk login with no account answer gives native_login_failed with a fixed
        // message rather than the thrown text.
        UserApiClient.getInstance().setTalkAnswer(new IllegalStateException("talk failed"));
        auth.loginWithKakao();
        JSONObject failed = Harness.argument("window.mcctvKakaoNativeResult");
        assertEquals("native_login_failed", failed.getString("error"));
        assertEquals("no Kakao service here", failed.getString("message"));
        // One result per login call, three in all.
        assertEquals(3, Harness.arguments("window.mcctvKakaoNativeResult").size());
    }

    @Test
    public void systemBarInsetsBecomeWebViewMargins() {
        WebView webView = Harness.webView(activity);
        // Insets.of takes left, top, right and bottom, so 1, 2, 3 and 4 must land on the matching
        // margins in that order.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(List.of(1, 2, 3, 4), List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
    }

    @Test
    public void createsTheFourIncidentChannels() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The three sounded channels share the id pattern mcctv_<sound>_v1, high importance,
        // vibration and a raw resource sound of the same name; the silent channel has low
        // importance, no sound and no vibration.
        for (String sound : new String[]{"accident", "breakdown", "tone"}) {
            NotificationChannel channel = manager.getNotificationChannel("mcctv_" + sound + "_v1");
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            assertEquals(Uri.parse("android.resource://com.pelvania.control/raw/mcctv_" + sound), channel.getSound());
            assertTrue(channel.shouldVibrate());
        }
        NotificationChannel silent = manager.getNotificationChannel("mcctv_silent_v1");
        assertEquals(NotificationManager.IMPORTANCE_LOW, silent.getImportance());
        assertNull(silent.getSound());
        assertFalse(silent.shouldVibrate());
    }
}
