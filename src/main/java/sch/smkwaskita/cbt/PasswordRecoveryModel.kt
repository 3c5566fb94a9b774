/*
 * Runs a multi-step password recovery flow against the school portal's JSON API and exposes step,
 * busy, message and target as Compose state for a screen to read. Each act call works off the main
 * thread: it first opens a session if no CSRF token is held, then posts to one recovery endpoint
 * and maps the returned step name to a number. The cookie list and CSRF token persist between
 * calls so the server sees one session, and reset clears both.
 */
package sch.smkwaskita.cbt

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import sch.smkwaskita.environment.SchoolEnvironment
import sch.smkwaskita.updates.DeviceInfo

internal class PasswordRecoveryModel(app: Application) : AndroidViewModel(app) {
    private val environment = SchoolEnvironment.current(app)
    /**
     * Maps 0 to start, 1 to verify, 2 to complete and 3 to done; a step name not in that list
     * leaves the value unchanged.
     */
    var step by mutableIntStateOf(0); private set
    var busy by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set
    var target by mutableStateOf(""); private set
    /**
     * A blank value makes act call "session" first, which fills it.
     */
    private var csrf = ""
    private val cookies = mutableListOf<Cookie>()
    private val client = StudentApi.clientBuilder()
        .cookieJar(object : CookieJar {
            override fun loadForRequest(url: HttpUrl) = synchronized(cookies) {
                // Only unexpired cookies that match the request URL are sent.
                cookies.filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
            }
            override fun saveFromResponse(url: HttpUrl, incoming: List<Cookie>) {
                synchronized(cookies) {
                    for (cookie in incoming) {
                        // Replacing by name, domain and path keeps at most one cookie per triple.
                        cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
                        cookies += cookie
                    }
                }
            }
        })
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun call(path: String, input: JSONObject? = null): JSONObject {
        // Only the session endpoint and the four recovery endpoints may be called.
        require(path == "session" || path in setOf("recovery/start", "recovery/verify", "recovery/resend", "recovery/complete"))
        val request = Request.Builder().url("${environment.portalOrigin}/api/siswa/v1/$path")
            .header("X-SISWA-Native", "1").header("X-CBT-Native", "1")
            .header("Accept", "application/json")
            .header("User-Agent", DeviceInfo.userAgent("CBTWaskita", BuildConfig.VERSION_NAME))
        if (input != null) {
            // The input is copied via toString, so adding _token never alters the caller's object.
            request.post(
                JSONObject(input.toString()).put("_token", csrf).toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            )
        }
        client.newCall(request.build()).execute().use { response ->
            if (response.header("Content-Type")?.startsWith("application/json") != true) {
                error("Layanan pemulihan belum tersedia. Coba kembali nanti.")
            }
            val source = response.body?.byteStream() ?: error("Layanan pemulihan belum memberikan respons.")
            // Reads the body but rejects anything larger than 256 KiB.
            val bytes = source.use { stream ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    // Each read asks for at most one byte past the limit: after 262144 bytes, the
                    // next read asks for 1 byte, and if one arrives the size becomes 262145 and
                    // the require below throws.
                    val read = stream.read(chunk, 0, minOf(chunk.size, 256 * 1024 + 1 - buffer.size()))
                    if (read < 0) break
                    buffer.write(chunk, 0, read)
                    require(buffer.size() <= 256 * 1024)
                }
                buffer.toByteArray()
            }
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            // The token is refreshed before the ok check, so error responses can still update it.
            csrf = json.optString("csrf", csrf)
            if (!response.isSuccessful || !json.optBoolean("ok")) {
                error(json.optString("message", "Pemulihan belum berhasil. Coba kembali."))
            }
            return json
        }
    }

    fun act(action: String, input: JSONObject) {
        // Returning early while busy stops a second request from overlapping the first.
        if (busy) return
        busy = true; message = ""
        viewModelScope.launch {
            try {
                // The session response is discarded; it is called only for its cookies and csrf
                // field.
                val json = withContext(Dispatchers.IO) { if (csrf.isBlank()) call("session"); call("recovery/$action", input) }
                target = json.optString("target", target)
                message = json.optString("message")
                step = when (json.optString("step")) {
                    "verify" -> 1
                    "complete" -> 2
                    "done" -> 3
                    else -> step
                }
            } catch (failure: IOException) {
                // A timeout or dropped connection may hit after the server acted, so the message
                // says OTP delivery is unconfirmed.
                message = "Layanan sekolah belum dapat dihubungi. Periksa koneksi lalu coba kembali; pengiriman OTP belum terkonfirmasi."
            } catch (failure: Exception) {
                // Covers the server messages raised by error() in call, as well as the size limit.
                message = failure.message ?: "Pemulihan belum dapat diproses."
            } finally {
                busy = false
            }
        }
    }

    /**
     * Ignored while busy, so a reset cannot race an in-flight request.
     */
    fun reset() { if (busy) return; step = 0; message = ""; target = ""; csrf = ""; synchronized(cookies) { cookies.clear() }; client.connectionPool.evictAll() }
}
