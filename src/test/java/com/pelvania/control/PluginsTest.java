/*
 * Calls the two app plugins through Capacitor's androidBridge message handler as the page would,
 * then checks replies and side effects: device info, stored preferences, the keep-screen-on flag,
 * update checks and opening the store. Replies are Capacitor's callback JSON, with results under
 * data and the outcome under success.
 */
package com.pelvania.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Harness.start().get();
    }

    private JSONObject call(String plugin, String method, String options) throws Exception {
        return Harness.call(activity, plugin, method, options);
    }

    private boolean keepsScreenOn(MainActivity activity) {
        // True only while the window carries FLAG_KEEP_SCREEN_ON.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void deviceInfoAnswersMemoryVersionAndPackage() throws Exception {
        JSONObject info = call("MCCTVDevice", "getInfo", "{}").getJSONObject("data");
        assertTrue(info.has("totalMemoryBytes"));
        // Keep-screen-on starts enabled on a fresh install.
        assertTrue(info.getBoolean("keepScreenOn"));
        assertEquals("1.0", info.getString("appVersion"));
        assertEquals(1, info.getLong("versionCode"));
        assertEquals("com.pelvania.control", info.getString("packageName"));
    }

    @Test
    public void preferencesKeepOnlyAllowedStringValues() throws Exception {
        // Allowed keys, including a name built on the mcctv_live_state_v1_ prefix, are stored when
        // every value is a string.
        assertTrue(call("MCCTVDevice", "savePreferences", "{\"values\":{\"mcctv_device_mode\":\"drive\",\"mcctv_live_state_v1_cam_01\":\"{}\"}}").getBoolean("success"));
        // An unknown key or a non-string value fails the call; the load below shows neither call
        // stored anything, leaving exactly two values.
        assertFalse(call("MCCTVDevice", "savePreferences", "{\"values\":{\"other_key\":\"x\"}}").getBoolean("success"));
        assertFalse(call("MCCTVDevice", "savePreferences", "{\"values\":{\"mcctv_drive_radius_km\":5}}").getBoolean("success"));
        JSONObject values = call("MCCTVDevice", "loadPreferences", "{}").getJSONObject("data").getJSONObject("values");
        assertEquals(2, values.length());
        assertEquals("drive", values.getString("mcctv_device_mode"));
        assertEquals("{}", values.getString("mcctv_live_state_v1_cam_01"));
    }

    @Test
    public void keepScreenChoiceSetsTheFlagAndLastsToTheNextStart() throws Exception {
        assertTrue(keepsScreenOn(activity));
        // A call without enabled is refused and leaves the flag as it was.
        assertFalse(call("MCCTVDevice", "setKeepScreenOn", "{}").getBoolean("success"));
        assertTrue(call("MCCTVDevice", "setKeepScreenOn", "{\"enabled\":false}").getBoolean("success"));
        assertFalse(keepsScreenOn(activity));
        assertFalse(MCCTVDevicePlugin.keepScreenEnabled(activity));
        // The choice persists: a freshly started activity comes up without the flag.
        assertFalse(keepsScreenOn(Harness.start().get()));
        // Turning it back on acts on the first activity, which is still open.
        call("MCCTVDevice", "setKeepScreenOn", "{\"enabled\":true}");
        assertTrue(keepsScreenOn(activity));
        assertTrue(MCCTVDevicePlugin.keepScreenEnabled(activity));
    }

    @Test
    public void updateCheckAsksPlayOnlyForPlayInstalls() throws Exception {
        JSONObject external = call("MCCTVAppUpdate", "check", "{}").getJSONObject("data");
        assertEquals("external", external.getString("channel"));
        assertEquals("1.0", external.getString("currentVersion"));
        assertEquals(1, external.getLong("currentCode"));
        assertFalse(external.getBoolean("available"));
        // Declaring the Play Store as installer switches the channel to play; the check then fails
        // and reports no update.
        activity.getPackageManager().setInstallerPackageName("com.pelvania.control", "com.android.vending");
        JSONObject play = call("MCCTVAppUpdate", "check", "{}").getJSONObject("data");
        assertEquals("play", play.getString("channel"));
        assertTrue(play.getBoolean("checkFailed"));
        assertFalse(play.getBoolean("available"));
    }

    @Test
    public void openStoreStartsThePlayStore() throws Exception {
        assertTrue(call("MCCTVAppUpdate", "openStore", "{}").getBoolean("success"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        // A market details URI for this package, pinned to the Play Store app.
        assertEquals("market://details?id=com.pelvania.control", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }
}
