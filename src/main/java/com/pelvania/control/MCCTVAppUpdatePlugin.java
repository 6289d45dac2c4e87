/*
 * Exposes two Capacitor calls. check() reports the installed version and, only for the
 * Play-installed release package, asks Play's in-app update service whether a newer version code
 * exists. openStore() opens the app's store listing. Both calls resolve or reject the PluginCall
 * exactly once, on every path.
 */
package com.pelvania.control;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

@CapacitorPlugin(name = "MCCTVAppUpdate")
public class MCCTVAppUpdatePlugin extends Plugin {
  @PluginMethod
  public void check(PluginCall call) {
    try {
      String packageName = getContext().getPackageName();
      PackageInfo info = getContext().getPackageManager().getPackageInfo(packageName, 0);
      // The long version code exists only from Android P onward; older versions use the int field.
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
      String installer = getContext().getPackageManager().getInstallerPackageName(packageName);
      JSObject result = new JSObject(); result.put("currentVersion", info.versionName); result.put("currentCode", code); result.put("available", false);
      // Play is queried only for package com.pelvania.control installed by the Play Store. Any other
      // build resolves at once with available false and channel "trial" or "external".
      if (!"com.pelvania.control".equals(packageName) || !"com.android.vending".equals(installer)) { result.put("channel", packageName.endsWith(".incidenttrial") ? "trial" : "external"); call.resolve(result); return; }
      result.put("channel", "play");
      // The Play query is asynchronous. available is true only when an update is offered and its
      // code is higher than the installed one; for example, 42 against an installed 41. A failed
      // query still resolves, with checkFailed set, instead of rejecting.
      AppUpdateManagerFactory.create(getContext()).getAppUpdateInfo()
        .addOnSuccessListener(update -> { result.put("available", update.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && update.availableVersionCode() > code); result.put("availableCode", update.availableVersionCode()); call.resolve(result); })
        .addOnFailureListener(error -> { result.put("checkFailed", true); call.resolve(result); });
    } catch (Exception error) { call.reject("Update availability unavailable"); }
  }

  @PluginMethod
  public void openStore(PluginCall call) {
    // The activity is started on the UI thread, and the call is resolved from there.
    getActivity().runOnUiThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelvania.control"));
        // Pinning the intent to the Play Store package makes startActivity throw when it is
        // missing, which triggers the web fallback below.
        intent.setPackage("com.android.vending");
        getActivity().startActivity(intent);
        call.resolve();
      } catch (Exception error) {
        // The fallback opens the web listing in whatever handles it; a second failure rejects the
        // call.
        try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelvania.control"))); call.resolve(); }
        catch (Exception secondary) { call.reject("Unable to open Google Play"); }
      }
    });
  }
}
