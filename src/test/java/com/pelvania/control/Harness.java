package com.pelvania.control;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts MainActivity under Robolectric with what a device has, and reads what the app hands the page. */
public final class Harness {
    /** Every script the app evaluated in its WebView, oldest first. */
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    static ActivityController<MainActivity> start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        scripts.clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    @SuppressWarnings("unchecked")
    static <T> T bound(MainActivity activity, String name) {
        return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
    }

    /** Runs the main looper until a script holding text arrives, for up to 15 s; null if none did. */
    static String await(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : scripts) if (script.contains(text)) return script;
        }
        return null;
    }

    /** The argument objects of every script so far that calls function, oldest first. */
    static List<JSONObject> arguments(String function) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts) {
            int start = script.lastIndexOf(function + "(");
            if (start >= 0) found.add(new JSONObject(script.substring(start + function.length() + 1, script.lastIndexOf(')'))));
        }
        return found;
    }

    /** Waits for a script that calls function and returns the newest such argument object. */
    static JSONObject argument(String function) throws Exception {
        await(function + "(");
        List<JSONObject> found = arguments(function);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Calls a Capacitor plugin as the page does and returns Capacitor's reply. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        String id = "c" + System.nanoTime();
        MessageHandler handler = bound(activity, "androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        String script = await("\"callbackId\":\"" + id + "\"");
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
