/*
 * Sends token requests to the school portal through OkHttp and turns each reply into a value or an
 * AuthFailure. nativeAuthorize posts JSON to the mobile login route for a code and state, while
 * exchange and revoke post forms through post, and decodeTokens checks the token reply. Every
 * request carries a fresh Attempt tag that the network interceptor from clientBuilder reads. Any
 * exception other than AuthFailure, including a failed require or a wrong JSON type, ends as a
 * CONNECTION failure.
 */
package sch.smkwaskita.cbt.auth

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import sch.smkwaskita.environment.SchoolEnvironment

class HttpsTokenTransport(
    private val client: OkHttpClient = clientBuilder().build(),
    private val environment: SchoolEnvironment = SchoolEnvironment.SCHOOL,
) : TokenTransport {
    /**
     * Only status 200 is accepted; a 201, or a 302 since redirects are off, becomes
     * SERVER_UNAVAILABLE.
     */
    override fun nativeAuthorize(fields: Map<String, String>): NativeAuthorization = try {
        val request = Request.Builder().url(environment.portalOrigin + "/api/mobile-auth/login")
            .header("Accept", "application/json").header("Cache-Control","no-store")
            .header("X-Waskita-Native", "1")
            .tag(Attempt::class.java, Attempt())
            .post(JSONObject(fields).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code != 200) throw AuthFailure(when (response.code) {
                401 -> AuthFailure.Reason.INVALID_CREDENTIALS
                429 -> AuthFailure.Reason.RATE_LIMITED
                else -> AuthFailure.Reason.SERVER_UNAVAILABLE
            })
            // The media type is compared without parameters or case, so "Application/JSON;
            // charset=utf-8" passes.
            require(response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()=="application/json")
            // The body is read through readBytesBounded with a limit of 16,384.
            val body = requireNotNull(response.body).byteStream().use { readBytesBounded(it, 16_384) }
            val json = JSONObject(String(body, Charsets.UTF_8))
            // get throws on a missing key and the cast throws on a non-string value, and both end
            // as CONNECTION.
            val code = json["code"] as String
            val state = json["state"] as String
            require(code.length in 1..8192 && state.matches(Regex("[A-Za-z0-9_-]{43}")))
            NativeAuthorization(code, state)
        }
    } catch (failure: AuthFailure) { throw failure }
    catch (_: Exception) { throw AuthFailure(AuthFailure.Reason.CONNECTION) }

    /**
     * The interceptor reads this through the request tag; sent flips from false to true on the
     * first network pass.
     */
    private class Attempt { val sent = AtomicBoolean(false) }

    /**
     * The caller owns the returned response and must close it, as exchange and revoke do with use.
     */
    private fun post(path: String, fields: Map<String, String>): okhttp3.Response {
        val body = FormBody.Builder().apply { fields.forEach { add(it.key, it.value) } }.build()
        return client.newCall(Request.Builder().url(environment.portalOrigin + path)
            .header("Accept", "application/json").header("Cache-Control","no-store")
            .tag(Attempt::class.java, Attempt())
            .post(body).build()).execute()
    }

    override fun exchange(fields: Map<String, String>): TokenPair = try {
        post("/oauth/token", fields).use { response ->
            if (response.code != 200) throw AuthFailure(
                when (response.code) {
                    // A rejected grant, whether 400 or 401, asks for a fresh login rather than
                    // reporting bad credentials.
                    400, 401 -> AuthFailure.Reason.LOGIN_REQUIRED
                    429 -> AuthFailure.Reason.RATE_LIMITED
                    else -> AuthFailure.Reason.SERVER_UNAVAILABLE
                }
            )
            require(response.header("Content-Type")?.substringBefore(';')
                ?.trim()?.lowercase() == "application/json")
            val body = requireNotNull(response.body).byteStream().use { readBytesBounded(it, 16_384) }
            decodeTokens(String(body, Charsets.UTF_8))
        }
    } catch (failure: AuthFailure) { throw failure } catch (_: Exception) {
        throw AuthFailure(AuthFailure.Reason.CONNECTION)
    }

    /**
     * Returns normally only on status 200, and any other outcome raises an AuthFailure.
     */
    override fun revoke(refresh: String) {
        try {
            post("/oauth/revoke", mapOf("client_id" to AuthContract.CLIENT,
                "token" to refresh, "token_type_hint" to "refresh_token")).use { response ->
                if (response.code != 200) {
                    throw AuthFailure(AuthFailure.Reason.SERVER_UNAVAILABLE)
                }
            }
        } catch (failure: AuthFailure) {
            throw failure
        } catch (_: Exception) {
            throw AuthFailure(AuthFailure.Reason.CONNECTION)
        }
    }

    companion object {
        fun clientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES).retryOnConnectionFailure(false)
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
            // Lets each tagged token request reach the network at most once.
            .callTimeout(25, TimeUnit.SECONDS).addNetworkInterceptor(object : Interceptor {
                // compareAndSet lets only the first pass through, even across threads. A second
                // pass, or a request with no Attempt tag, gets null and throws IOException, which
                // the callers map to CONNECTION.
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response = chain.request().tag(Attempt::class.java)
                    ?.sent?.takeIf { it.compareAndSet(false, true) }
                    ?.let { chain.proceed(chain.request()) } ?: throw IOException("Token request already attempted.")
            })

        /**
         * Any missing key, wrong type or failed require throws here, and exchange maps that to
         * CONNECTION.
         */
        fun decodeTokens(body: String): TokenPair {
            val json = JSONObject(body)
            require(json["token_type"] == "Bearer")
            val access = json["access_token"] as String
            val refresh = json["refresh_token"] as String
            val expires = json["expires_in"]
            // Only whole JSON numbers pass: 60 parses as an Int, while 60.0 would be a Double and
            // fail.
            require(expires is Int || expires is Long)
            val expiresIn = (expires as Number).toLong()
            // The access token must be exactly 80 lowercase hex characters.
            require(access.matches(Regex("[a-f0-9]{80}")))
            require(refresh.length in 32..8192 && refresh.none(Char::isWhitespace))
            // expires_in 300 passes, while 0 or 301 fails.
            require(expiresIn in 1..300)
            return TokenPair(access, refresh, expiresIn)
        }
    }
}
