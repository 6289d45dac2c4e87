/*
 * Starts the activity once and checks the page it loads, the two page bridges it binds, and that
 * the Kakao SDK was given the app key from resources.
 */
package com.pelvania.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.kakao.sdk.common.KakaoSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsOnTheAppPageWithItsBridges() {
        MainActivity activity = Harness.start().get();
        assertEquals("https://localhost", Harness.webView(activity).getUrl());
        assertNotNull(Harness.bound(activity, "MCCTVLocation"));
        assertNotNull(Harness.bound(activity, "MCCTVAuth"));
        // Compares against the string resource, so a change in either the resource or the init
        // call fails here.
        assertEquals(activity.getString(R.string.kakao_native_app_key), KakaoSdk.getAppKey());
    }
}
