// Stand-in for the Kakao SDK (a sign-in service no registry here serves): only what MCCTVKakaoLogin calls.
package com.kakao.sdk.auth.model

class OAuthToken(val accessToken: String)
