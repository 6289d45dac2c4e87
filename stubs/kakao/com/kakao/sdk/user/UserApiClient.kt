// Stand-in for the Kakao SDK (a sign-in service no registry here serves): only what MCCTVKakaoLogin calls.
// No Kakao service is reached: each login answers with an error unless a test's own call set its answer.
package com.kakao.sdk.user

import android.content.Context
import android.content.pm.PackageManager
import com.kakao.sdk.auth.model.OAuthToken

class UserApiClient {
    /** The answer of the next KakaoTalk or account login: an OAuthToken or a Throwable; set only by a test. */
    var talkAnswer: Any? = null
    var accountAnswer: Any? = null

    /** KakaoTalk login is available only where the KakaoTalk app is installed. */
    fun isKakaoTalkLoginAvailable(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.kakao.talk", 0)
        true
    } catch (missing: PackageManager.NameNotFoundException) {
        false
    }

    fun loginWithKakaoTalk(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) = answer(talkAnswer, callback)

    fun loginWithKakaoAccount(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) = answer(accountAnswer, callback)

    private fun answer(answer: Any?, callback: (OAuthToken?, Throwable?) -> Unit) {
        if (answer is OAuthToken) callback(answer, null)
        else callback(null, answer as? Throwable ?: IllegalStateException("no Kakao service here"))
    }

    companion object {
        @JvmStatic
        val instance: UserApiClient by lazy { UserApiClient() }
    }
}
