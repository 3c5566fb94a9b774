/*
 * Builds the PKCE authorization-code request for a school environment and makes the random secrets
 * used as its state and verifier.
 */
package sch.smkwaskita.cbt.auth

import android.net.Uri
import java.security.SecureRandom
import java.util.Base64
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import sch.smkwaskita.environment.SchoolEnvironment

object AuthContract {
    const val CLIENT = "YOUR_OAUTH_CLIENT_ID"
    const val CALLBACK = "https://www.school-portal.example/aplikasi/cbt/auth/callback"
    const val SCOPE = "cbt.student"
    const val ORIGIN = "https://www.school-portal.example"

    /**
     * Thirty-two random bytes encode to 43 URL-safe characters without padding.
     */
    fun randomSecret() =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
    /**
     * All endpoints and the redirect derive from the environment's origin, so rebuilding from the
     * same state, verifier and environment yields an identical request URI; no nonce is sent.
     */
    fun request(state: String, verifier: String, environment: SchoolEnvironment = SchoolEnvironment.SCHOOL) =
        AuthorizationRequest.Builder(
            AuthorizationServiceConfiguration(Uri.parse("${environment.portalOrigin}/oauth/authorize"),
                Uri.parse("${environment.portalOrigin}/oauth/token")),
            CLIENT, ResponseTypeValues.CODE, Uri.parse("${environment.portalOrigin}/aplikasi/cbt/auth/callback")
        ).setScope(SCOPE).setState(state).setNonce(null).setCodeVerifier(verifier).build()
}
