/*
 * Gives the web layer device facts and a small native settings store through Capacitor. Settings
 * are one JSON string under the key values in the mcctv_settings_v1 preferences. The
 * keep-screen-on choice is kept separately in mcctv_device and applied to the activity window.
 * savePreferences() replaces the whole stored object, and it writes only when every key and value
 * passes validation.
 */
package com.pelvania.control;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;

import org.json.JSONObject;

@CapacitorPlugin(name = "MCCTVDevice")
public class MCCTVDevicePlugin extends Plugin {
    /**
     * When the preference has never been set, the screen is kept on by default.
     */
    static boolean keepScreenEnabled(Context context) {
        return context.getSharedPreferences("mcctv_device", Context.MODE_PRIVATE).getBoolean("keep_screen_on", true);
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo(); manager.getMemoryInfo(memory);
        JSObject result = new JSObject(); result.put("totalMemoryBytes", memory.totalMem); result.put("keepScreenOn", keepScreenEnabled(getContext()));
        // If the package lookup fails, the version fields are left out, but memory and keep-screen
        // data are still returned.
        try { PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0); result.put("appVersion", info.versionName); result.put("versionCode", PackageInfoCompat.getLongVersionCode(info)); result.put("packageName", getContext().getPackageName()); }
        catch (PackageManager.NameNotFoundException ignored) {}
        call.resolve(result);
    }

    @PluginMethod
    public void loadPreferences(PluginCall call) {
        try {
            // Before the first save, the stored value defaults to "{}", which loads as an empty
            // object; a stored string that cannot be parsed rejects the call.
            String json = getContext().getSharedPreferences("mcctv_settings_v1", Context.MODE_PRIVATE).getString("values", "{}");
            JSObject result = new JSObject(); result.put("values", new JSONObject(json)); call.resolve(result);
        } catch (Exception error) { call.reject("Preferences unavailable"); }
    }

    @PluginMethod
    public void savePreferences(PluginCall call) {
        try {
            // The serialized object may be at most 2,097,152 characters.
            JSObject values = call.getObject("values"); if (values == null || values.toString().length() > 2097152) throw new Exception();
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                // Allowed keys are mcctv_live_state_v1_ plus 1 to 128 letters, digits, underscores
                // or hyphens, and six fixed names. For example, mcctv_live_state_v1_main passes,
                // but mcctv_live_state_v1_ with nothing after it fails.
                String key = keys.next(); if (!key.matches("mcctv_live_state_v1_[A-Za-z0-9_-]{1,128}|mcctv_incident_alert_settings_v1|mcctv_device_mode|mcctv_drive_channel_count|mcctv_drive_radius_km|mcctv_drive_road_highway|mcctv_drive_road_national")) throw new Exception();
                // Each value must be a string of at most 512,000 characters; one bad entry rejects
                // the whole save.
                Object value = values.get(key); if (!(value instanceof String) || ((String) value).length() > 512000) throw new Exception();
            }
            // commit() writes synchronously and reports success, so a failed write rejects the
            // call instead of resolving.
            if (!getContext().getSharedPreferences("mcctv_settings_v1", Context.MODE_PRIVATE).edit().putString("values", values.toString()).commit()) throw new Exception();
            call.resolve();
        } catch (Exception error) { call.reject("Preferences could not be saved"); }
    }

    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled"); if (enabled == null) { call.reject("enabled is required"); return; }
        // Window flags are changed on the UI thread. The preference is saved with apply(), which
        // writes in the background.
        getActivity().runOnUiThread(() -> {
            getContext().getSharedPreferences("mcctv_device", Context.MODE_PRIVATE).edit().putBoolean("keep_screen_on", enabled).apply();
            if (enabled) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }
}
