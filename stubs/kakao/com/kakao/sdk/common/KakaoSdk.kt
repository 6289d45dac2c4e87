// Stand-in for the Kakao SDK (a sign-in service no registry here serves): only what MCCTVKakaoLogin calls.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
    /** The native app key the app initialized with. */
    @JvmStatic
    var appKey: String? = null
        private set

    @JvmStatic
    fun init(context: Context, appKey: String) {
        this.appKey = appKey
    }
}
