// Stand-in for the device's account chooser behind Credential Manager (Google's sign-in service and a
// passkey provider), which Robolectric lacks: its framework service never answers. A shadow of the
// framework android.credentials.CredentialManager (robolectric.properties `shadows=`) that answers
// getCredential as the chooser would when the user picks an account of the stub's data
// (stubs/data/<environment>.json): for Sign in with Google an ID token for the requested client and
// nonce, signed as stubs/server.py checks it (HS256 with the data's google_hmac_key); for a passkey an
// assertion over the request's challenge and rpId (its signature is a placeholder: the stub holds no
// public keys).
// Tests set `next` to have the chooser cancel, find no credential, or hand a token with another nonce.
package sch.smkwaskita.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class, minSdk = 34)
class CredentialManagerStandIn {
    enum class Answer { ACCOUNT, CANCEL, NO_CREDENTIAL, WRONG_NONCE }

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val answer = next.also { next = Answer.ACCOUNT }
        val option = request.credentialOptions.first()
        val credential = when {
            answer == Answer.CANCEL || answer == Answer.NO_CREDENTIAL -> null
            option.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL -> {
                val google = GetSignInWithGoogleOption.createFrom(option.credentialRetrievalData)
                account("google_client_id", google.serverClientId)?.let { (data, student) ->
                    val nonce = if (answer == Answer.WRONG_NONCE) "another-nonce" else google.nonce
                    val token = GoogleIdTokenCredential.Builder().setId(student.getString("identity"))
                        .setIdToken(idToken(data, student, google.serverClientId, nonce)).build()
                    Credential(token.type, token.data)
                }
            }
            else -> {
                val options = JSONObject(option.credentialRetrievalData.getString(GetPublicKeyCredentialOption.BUNDLE_KEY_REQUEST_JSON)!!)
                account("rp_id", options.getString("rpId"))?.let { (_, student) ->
                    val key = student.getJSONArray("passkeys").optJSONObject(0) ?: return@let null
                    val passkey = PublicKeyCredential(assertion(context, options, key))
                    Credential(passkey.type, passkey.data)
                }
            }
        }
        executor.execute {
            when {
                credential != null -> callback.onResult(GetCredentialResponse(credential))
                answer == Answer.CANCEL -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Dibatalkan"))
                else -> callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "Tidak ada akun"))
            }
        }
    }

    /** The data file whose [field] is [value], and its first student: the account the user picks. */
    private fun account(field: String, value: String?): Pair<JSONObject, JSONObject>? =
        listOf("school", "demo").map { JSONObject(File("stubs/data/$it.json").readText()) }
            .firstOrNull { it.optString(field) == value }
            ?.let { it to it.getJSONArray("students").getJSONObject(0) }

    private fun idToken(data: JSONObject, student: JSONObject, clientId: String, nonce: String?): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
            .put("sub", student.getString("id")).put("email", student.getString("identity"))
            .put("email_verified", true).put("nonce", nonce).put("iat", now).put("exp", now + 3600)
        val signed = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(data.getString("google_hmac_key").toByteArray(), "HmacSHA256"))
        return signed + "." + b64(mac.doFinal(signed.toByteArray()))
    }

    private fun assertion(context: Context, options: JSONObject, key: JSONObject): String {
        // There is no signing certificate under Robolectric; the package name's hash stands in for it.
        val client = JSONObject().put("type", "webauthn.get").put("challenge", options.getString("challenge"))
            .put("origin", "android:apk-key-hash:" + b64(sha256(context.packageName)))
        // rpIdHash, flags UP|UV, signature counter 1.
        val authenticatorData = sha256(options.getString("rpId")) + byteArrayOf(0x05, 0, 0, 0, 1)
        return JSONObject().put("id", key.getString("id")).put("rawId", key.getString("id")).put("type", "public-key")
            .put("authenticatorAttachment", "platform").put("clientExtensionResults", JSONObject())
            .put("response", JSONObject()
                .put("clientDataJSON", b64(client.toString().toByteArray()))
                .put("authenticatorData", b64(authenticatorData))
                .put("signature", b64(sha256("stand-in signature")))
                .put("userHandle", key.getString("user_handle")))
            .toString()
    }

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        /** How the chooser answers the next request; it answers with the account again afterwards. */
        @JvmStatic var next = Answer.ACCOUNT
    }
}
