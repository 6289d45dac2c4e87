/*
 * Signs a user in through the Kakao SDK and reports either an access token or an error code and
 * message to one callback. initialize is expected before login. login prefers KakaoTalk when
 * available, falling back to Kakao account login; account results pass through complete.
 */
package com.pelvania.control

import android.app.Activity
import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.UserApiClient

object MCCTVKakaoLogin {
    /**
     * Exactly one of accessToken or errorCode is non-null per call; message accompanies errors
     * only.
     */
    interface ResultCallback {
        fun onResult(accessToken: String?, errorCode: String?, message: String?)
    }

    @JvmStatic
    fun initialize(context: Context, nativeAppKey: String) {
        KakaoSdk.init(context, nativeAppKey)
    }

    @JvmStatic
    fun login(activity: Activity, result: ResultCallback) {

        val callback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
            complete(token, error, result)
        }

        if (!UserApiClient.instance.isKakaoTalkLoginAvailable(activity)) {
            UserApiClient.instance.loginWithKakaoAccount(activity, callback = callback)
            return
        }

        UserApiClient.instance.loginWithKakaoTalk(activity) { token, error ->
            if (token != null) {
                result.onResult(token.accessToken, null, null)
                return@loginWithKakaoTalk
            }

            val clientError = error as? ClientError
            // A KakaoTalk cancel is reported here instead of starting the account login fallback.
            if (clientError?.reason == ClientErrorCause.Cancelled) {
                result.onResult(
                    null,
                    "cancelled",
                    "카카오 로그인이 취소되었습니다.",
                )
                return@loginWithKakaoTalk
            }

            // KakaoTalk login failed for another reason: retry with the Kakao account login.
            UserApiClient.instance.loginWithKakaoAccount(activity, callback = callback)
        }
    }

    private fun complete(token: OAuthToken?, error: Throwable?, result: ResultCallback) {
        if (token != null) {
            result.onResult(token.accessToken, null, null)
            return
        }

        // Any error other than a cancel, including a null error, becomes native_login_failed; the
        // message falls back to a fixed text when the error has none.
        val code = if ((error as? ClientError)?.reason == ClientErrorCause.Cancelled) {
            "cancelled"
        } else {
            "native_login_failed"
        }
        result.onResult(null, code, error?.message ?: "카카오 로그인에 실패했습니다.")
    }
}
