/*
 * Runs student login and token renewal as a state machine stored as one JSON record whose phase
 * moves through authorizing, exchange_pending, active, refresh_pending, login_required and
 * logged_out, where an empty record means no session. Every login path starts in prepareLogin and
 * is checked by completeLogin before the code exchange. accessToken renews the stored pair, and
 * logout revokes it. Public methods lock the instance, and get shares one instance per
 * environment.
 */
package sch.smkwaskita.cbt.auth

import android.content.Context
import android.content.Intent
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.UUID
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.json.JSONException
import org.json.JSONObject
import sch.smkwaskita.cbt.auth.AuthFailure.Reason
import sch.smkwaskita.environment.SchoolEnvironment

class AuthCoordinator(
    private val storage: AuthStorage,
    private val transport: TokenTransport,
    val environment: SchoolEnvironment = SchoolEnvironment.SCHOOL,
    private val now: () -> Long = System::currentTimeMillis
) {
    /**
     * A refresh_pending record still counts as a session because accessToken can resume it.
     */
    @Synchronized
    fun hasSavedSession(): Boolean = setOf("active", "refresh_pending").contains(load().optString("phase"))

    @Synchronized
    @Throws(JSONException::class, AuthFailure::class)
    fun credentialChallenge(): Pair<String, String> {
        val request = prepareLogin()
        return requireNotNull(request.state) to requireNotNull(request.codeVerifierChallenge)
    }

    @Synchronized
    @Throws(JSONException::class, AuthFailure::class)
    fun completeCredentialCode(state: String, code: String) {
        val pending = load()
        if (pending.optString("phase") == "authorizing" &&
            MessageDigest.isEqual(state.toByteArray(), pending.optString("state").toByteArray())
        ) {
            val request = AuthContract.request(pending.getString("state"), pending.getString("verifier"), environment)
            completeLogin(AuthorizationResponse.Builder(request).setState(state).setAuthorizationCode(code)
                .build().toIntent())
            return
        }
        throw AuthFailure(Reason.INVALID_CALLBACK)
    }

    @Synchronized
    fun loginNative(identity: String, password: String) {
        if (identity.trim().isNotEmpty() && identity.toByteArray().size <= 254 &&
            password.isNotEmpty() && password.toByteArray().size <= 1024
        ) {
            val request = prepareLogin()
            val authorization = transport.nativeAuthorize(mapOf(
                "identity" to identity.trim(),
                "password" to password,
                "state" to requireNotNull(request.state),
                "code_challenge" to requireNotNull(request.codeVerifierChallenge)
            ))
            // The returned state must match the one just stored, and the code must be non-blank
            // and at most 8192 characters.
            if (!MessageDigest.isEqual(authorization.state.toByteArray(), requireNotNull(request.state).toByteArray()) ||
                authorization.code.isBlank() || authorization.code.length > 8_192
            ) throw AuthFailure(Reason.INVALID_CALLBACK)
            completeLogin(AuthorizationResponse.Builder(request).setState(authorization.state)
                .setAuthorizationCode(authorization.code).build().toIntent())
            return
        }
        throw AuthFailure(Reason.INVALID_CREDENTIALS)
    }

    @Synchronized
    @Throws(JSONException::class, AuthFailure::class)
    fun prepareLogin(): AuthorizationRequest {
        val current = load()
        if (current.optString("phase") == "active") throw AuthFailure(Reason.LOGIN_REQUIRED)
        if (current.optString("refresh").isNotEmpty()) logout()

        val state = AuthContract.randomSecret()
        val verifier = AuthContract.randomSecret()
        save(JSONObject().put("phase", "authorizing").put("state", state)
            .put("verifier", verifier).put("started", now()))
        return AuthContract.request(state, verifier, environment)
    }

    @Synchronized
    @Throws(JSONException::class, AuthFailure::class)
    fun completeLogin(result: Intent?) {
        val pending = load()
        if (pending.optString("phase") != "authorizing") throw AuthFailure(Reason.INVALID_CALLBACK)
        // Allows five minutes from prepareLogin: with started at 1_000_000, a call at 1_300_001 is
        // 300_001 ms later and clears the record, as does a clock that moved backwards.
        if (now() < pending.getLong("started") || now() - pending.getLong("started") > 300_000) {
            save(JSONObject())
            throw AuthFailure(Reason.LOGIN_REQUIRED)
        }
        // A missing intent, or one holding no response, counts as cancelled and clears the record;
        // an intent that fails to parse is rejected but keeps the pending login.
        val response = try { result?.let(AuthorizationResponse::fromIntent) } catch (_: Exception) {
            throw AuthFailure(Reason.INVALID_CALLBACK)
        } ?: run {
            save(JSONObject())
            throw AuthFailure(Reason.CANCELLED)
        }

        val expectedRequest = AuthContract.request(pending.getString("state"), pending.getString("verifier"), environment)
        // The response must echo the stored state and verifier, hold a request identical to one
        // rebuilt from storage, and carry only a code.
        if (response.state == null ||
            !MessageDigest.isEqual(response.state!!.toByteArray(), pending.getString("state").toByteArray()) ||
            response.request.toUri() != expectedRequest.toUri() ||
            response.request.codeVerifier != pending.getString("verifier") ||
            response.authorizationCode.isNullOrBlank() || response.authorizationCode!!.length > 8_192 ||
            response.accessToken != null || response.idToken != null
        ) throw AuthFailure(Reason.INVALID_CALLBACK)

        exchangeOnce(mapOf("grant_type" to "authorization_code", "client_id" to AuthContract.CLIENT,
            "redirect_uri" to environment.portalOrigin + "/aplikasi/cbt/auth/callback",
            "code" to response.authorizationCode!!,
            "code_verifier" to pending.getString("verifier")), null)
    }
    @Synchronized
    fun accessToken(): String {
        val state = load()
        if (state.optString("phase") == "refresh_pending") return resumeRefresh(state).access
        if (state.optString("phase") != "active") throw AuthFailure(Reason.LOGIN_REQUIRED)
        val lifetime = state.getLong("expires") - state.getLong("issued")
        // Renews early by a tenth of the lifetime, capped at 30 s, and also when the clock is
        // before issued: a 3_600_000 ms token issued at 0 is reused until 3_570_000, and a 60_000
        // ms one until 54_000.
        val renewAt = state.getLong("expires") - minOf(30_000, lifetime / 10)
        if (now() in state.getLong("issued") until renewAt) return state.getString("access")
        return exchangeOnce(mapOf("grant_type" to "refresh_token", "client_id" to AuthContract.CLIENT,
            "refresh_token" to state.getString("refresh")), state.getString("refresh")).access
    }
    @Synchronized
    fun logout() {
        val state = load()

        val refresh = state.optString("refresh")
        save(JSONObject().put("phase", "logged_out").put("refresh", refresh))
        if (refresh.isNotEmpty()) transport.revoke(refresh)
        save(JSONObject())
    }
    @Synchronized
    fun invalidateAccessToken(rejectedToken: String) {
        val state = load()
        if (state.optString("phase") == "active" && state.optString("access") == rejectedToken) {
            save(state.put("expires", 0L))
        }
    }

    @Throws(JSONException::class, AuthFailure::class)
    private fun exchangeOnce(fields: Map<String, String>, oldRefresh: String?): TokenPair {
        oldRefresh?.let {
            // The pending refresh is stored first so an interrupted request can be resumed with the same id.
            val pending = JSONObject().put("phase", "refresh_pending").put("refresh", it)
                .put("request_id", UUID.randomUUID().toString())
            save(pending)
            return resumeRefresh(pending)
        }
        save(JSONObject().put("phase", "exchange_pending").put("refresh", ""))
        val issued = now()
        return persist(transport.exchange(fields), issued)
    }
    @Throws(JSONException::class, AuthFailure::class)
    private fun resumeRefresh(pending: JSONObject): TokenPair {
        val issued = now()
        return persist(try {
            transport.exchange(mapOf("grant_type" to "refresh_token", "client_id" to AuthContract.CLIENT,
                "refresh_token" to pending.getString("refresh"), "request_id" to pending.getString("request_id")))
        } catch (rejected: AuthFailure) {
            if (rejected.reason == Reason.LOGIN_REQUIRED) save(JSONObject()
                .put("phase", "login_required").put("refresh", pending.getString("refresh")))
            throw rejected
        }, issued)
    }

    private fun persist(pair: TokenPair, issued: Long): TokenPair {
        // expiresIn is in seconds, so 3600 gives expires = issued + 3_600_000.
        save(JSONObject().put("phase", "active").put("access", pair.access)
            .put("refresh", pair.refresh).put("issued", issued)
            .put("expires", issued + pair.expiresIn * 1000L))
        return pair
    }

    /**
     * No stored value means an empty record; unreadable storage or malformed JSON becomes a
     * STORAGE failure.
     */
    private fun load() = try { storage.read()?.let(::JSONObject) ?: JSONObject() } catch (_: Exception) {
        throw AuthFailure(Reason.STORAGE)
    }
    @Throws(AuthFailure::class)
    private fun save(value: JSONObject) = try { storage.write(value.toString()) } catch (_: Exception) {
        throw AuthFailure(Reason.STORAGE)
    }

    companion object {
        private val instances = LinkedHashMap<SchoolEnvironment, AuthCoordinator>()

        /**
         * Only the production package may obtain a coordinator; instances are cached per
         * environment under the companion's lock and built with the application context.
         */
        fun get(context: Context, environment: SchoolEnvironment = SchoolEnvironment.current(context)): AuthCoordinator {
            require(context.packageName == "sch.smkwaskita.cbt") { "Production application identity required." }
            return synchronized(this) {
                instances.getOrPut(environment) {
                    AuthCoordinator(
                        EncryptedAuthStorage(context.applicationContext, environment),
                        HttpsTokenTransport(environment = environment),
                        environment
                    )
                }
            }
        }
    }
}
