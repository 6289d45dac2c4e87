// Stand-in for the Kakao SDK (a sign-in service no registry here serves): only what MCCTVKakaoLogin calls.
package com.kakao.sdk.common.model

enum class ClientErrorCause { Cancelled }

class ClientError(val reason: ClientErrorCause, message: String? = null) : RuntimeException(message)
