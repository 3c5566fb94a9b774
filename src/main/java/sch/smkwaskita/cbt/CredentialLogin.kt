/*
 * Signs a student in to the school portal with either Google sign-in or a passkey, using
 * Credential Manager. The login method opens a portal session and fetches sign-in options, shows
 * the system credential prompt, and posts the resulting token or assertion to the verify endpoint.
 * It then asks the portal for an authorization code bound to a PKCE challenge from AuthCoordinator
 * and hands that code back to it. Every request goes through call, which shares one private cookie
 * list and one CSRF token across the sequence, and both are wiped when login ends.
 */
package sch.smkwaskita.cbt

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import sch.smkwaskita.cbt.auth.AuthCoordinator
import sch.smkwaskita.environment.SchoolEnvironment
import sch.smkwaskita.updates.DeviceInfo

/**
 * Establishes a portal session in a temporary, isolated cookie jar, obtains a
 * Credential Manager assertion, and hands the resulting authorization code to
 * [AuthCoordinator] for PKCE exchange.
 */
class CredentialLogin(private val environment: SchoolEnvironment = SchoolEnvironment.SCHOOL) {

    /**
     * Session cookies live only in this list, so the login never shares cookies with other
     * clients; access is synchronized on the list itself.
     */
    private val cookies = mutableListOf<Cookie>()
    private val client: OkHttpClient = StudentApi.clientBuilder()
        .cookieJar(object : CookieJar {
            override fun loadForRequest(url: HttpUrl) = synchronized(cookies) {
                // Expired cookies are skipped when reading rather than removed, and are cleared
                // with the rest at the end of login.
                cookies.filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
            }

            override fun saveFromResponse(url: HttpUrl, incoming: List<Cookie>) {
                synchronized(cookies) {
                    incoming.forEach { candidate ->
                        cookies.removeAll {
                            it.name == candidate.name &&
                                it.domain == candidate.domain &&
                                it.path == candidate.path
                        }
                        cookies += candidate
                    }
                }
            }
        })
        .build()

    /**
     * The CSRF token is sent as _token in every POST body; each successful response may replace
     * it, and it is kept when the response has no csrf field.
     */
    private var csrf = ""

    suspend fun login(context: Context, google: Boolean, auth: AuthCoordinator) {
        try {
            val kind = if (google) "google" else "passkey"
            val options = withContext(Dispatchers.IO) {
                // The session call must come first, because it sets the session cookie and the
                // first CSRF token that the options POST depends on.
                call("session")
                call("auth/$kind/${if (google) "options" else "login-options"}", JSONObject())
            }
            val option = if (google) {
                GetSignInWithGoogleOption.Builder(options.getString("client_id"))
                    .setNonce(options.getString("nonce"))
                    .build()
            } else {
                GetPublicKeyCredentialOption(options.getJSONObject("options").toString())
            }
            val result = CredentialManager.create(context)
                .getCredential(context, GetCredentialRequest(listOf(option)))
            val credential = result.credential
            // The returned credential must match the requested flow; any other pairing fails as
            // CREDENTIAL_LOGIN_FAILED.
            val proof = when {
                google && credential is CustomCredential -> JSONObject()
                    .put("token", GoogleIdTokenCredential.createFrom(credential.data).idToken)
                !google && credential is PublicKeyCredential -> JSONObject()
                    .put("credential", credential.authenticationResponseJson)
                else -> throw ApiFailure("CREDENTIAL_LOGIN_FAILED")
            }
            withContext(Dispatchers.IO) {
                call("auth/$kind/verify", proof)
                val (state, challenge) = auth.credentialChallenge()
                val authorized = call(
                    "cbt/authorize",
                    JSONObject().put("state", state).put("code_challenge", challenge),
                )
                auth.completeCredentialCode(
                    authorized.getString("state"),
                    authorized.getString("code"),
                )
            }
        } finally {
            // The finally block runs on success, failure or cancellation, so no session cookie,
            // token or pooled connection outlives the attempt.
            synchronized(cookies) { cookies.clear() }
            csrf = ""
            client.connectionPool.evictAll()
        }
    }

    private fun call(path: String, body: JSONObject? = null): JSONObject {
        val request = Request.Builder()
            .url("${environment.portalOrigin}/api/siswa/v1/$path")
            .header("X-SISWA-Native", "1")
            .header("X-CBT-Native", "1")
            .header("Accept", "application/json")
            .header("User-Agent", DeviceInfo.userAgent("CBTWaskita", BuildConfig.VERSION_NAME))
        // A null body makes a GET; otherwise the body is copied before _token is added, so the
        // caller's object stays unchanged, and call(path, JSONObject()) posts only the token.
        body?.let {
            request.post(
                (JSONObject(it.toString()).put("_token", csrf)).toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType()),
            )
        }
        return client.newCall(request.build()).execute().use { response ->
            if (response.code == 429) throw ApiFailure("RATE_LIMITED")
            if (!response.isSuccessful) throw ApiFailure("CREDENTIAL_LOGIN_FAILED")
            require(response.header("Content-Type")?.startsWith("application/json") == true)
            val source = requireNotNull(response.body)
            // A length of -1 means unknown and passes this check, so the read loop enforces the
            // cap as well.
            require(source.contentLength() <= MAX_RESPONSE_BYTES)
            val bytes = source.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    // Each read asks for at most one byte past the cap: with 262,144 bytes already
                    // stored, it requests 1 byte, and if that byte arrives the next check throws.
                    val read = input.read(buffer, 0, minOf(buffer.size, MAX_RESPONSE_BYTES + 1 - output.size()))
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    require(output.size() <= MAX_RESPONSE_BYTES)
                }
                output.toByteArray()
            }
            val value = JSONObject(String(bytes))
            // A missing or false ok field fails through require, even on HTTP success.
            require(value.optBoolean("ok"))
            csrf = value.optString("csrf", csrf)
            value
        }
    }

    private companion object { const val MAX_RESPONSE_BYTES = 256 * 1024 }
}
