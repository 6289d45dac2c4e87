/*
 * Starts the activity under Robolectric and prints the last loaded URL and, for each of four
 * JavaScript interface names, the class bound to it or none, so the app's start state can be read
 * from the test output.
 */
package com.pelvania.control;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a device would and prints what it loaded (README: the start command). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Harness.start().get();
        ShadowWebView webView = shadowOf(Harness.webView(activity));
        System.out.println("Loaded: " + webView.getLastLoadedUrl());
        for (String name : new String[]{"MCCTVLocation", "MCCTVAuth", "MCCTVMunicipal", "androidBridge"}) {
            System.out.println("Bound: " + name + " -> " + (webView.getJavascriptInterface(name) == null ? "none" : webView.getJavascriptInterface(name).getClass().getName()));
        }
    }
}
