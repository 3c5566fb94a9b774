/*
 * Posts an attempt command as JSON to the server's mobile API and returns the "data" object of a
 * successful response. The request carries the bearer token, the idempotency key and the writer
 * epoch as headers. During the call, any failure becomes an ApiFailure code. A 401 invalidates the
 * bearer that was sent. Other non-200 statuses keep the server's error code only if it is on a
 * fixed list, and otherwise fall back by status. Network exceptions map by type. Success bodies
 * must be JSON, capped at 256 KiB, and pass safeJson's balance and depth scan before parsing.
 */
package sch.smkwaskita.cbt

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import sch.smkwaskita.cbt.auth.AuthCoordinator

class AttemptCommandApi(
    private val token: () -> String,
    private val invalidate: (String) -> Unit,
    private val client: OkHttpClient = AttemptContentApi.clientBuilder().build(),
    private val origin: String = "https://e-learning.school.example"
) : AttemptCommands {
    constructor(auth: AuthCoordinator) : this(
        auth::accessToken, auth::invalidateAccessToken, origin = auth.environment.examOrigin
    )

    override fun send(path: String, epoch: String, key: String, body: String): JSONObject {
        // Only the listed routes with a positive id of up to 20 digits pass, such as
        // "attempts/12/answers". These checks sit outside the try, so a failure surfaces as
        // IllegalArgumentException, not ApiFailure.
        require(Regex("(exams/[1-9][0-9]{0,19}/(attempts|transfer)|attempts/[1-9][0-9]{0,19}/(answers|submit|recover-unlock|events|photos|guard))").matches(path))
        // Exactly 36 lowercase hex digits or dashes; only length and characters are checked.
        require(Regex("[a-f0-9-]{36}").matches(key))
        val bytes = body.toByteArray(Charsets.UTF_8)
        // The limit is counted in UTF-8 bytes: 3 MiB for photo uploads, 256 KiB for everything
        // else.
        require(bytes.size <= if (path.endsWith("/photos")) 3145728 else 262144)
        val bearer = examAccessToken(token)
        val request = Request.Builder()
            .url("$origin/api/mobile/v1/$path")
            .header("Authorization", "Bearer $bearer")
            .header("X-CBT-Math", "2")
            .header("Idempotency-Key", key)
            .header("X-CBT-Writer-Epoch", epoch)
            .header("Cache-Control", "no-store")
            .header("Accept", "application/json")
            .tag(AtomicBoolean::class.java, AtomicBoolean(false))
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return try {
            // use closes the response on every exit, including the throws inside.
            client.newCall(request).execute().use { response ->
                if (response.code == 401) {
                    // The exact token that was rejected is handed to invalidate, and the call
                    // fails instead of retrying.
                    invalidate(bearer)
                    throw ApiFailure("COMMAND_AUTH_REFRESH_PENDING")
                }
                if (response.code != 200) {
                    // peekBody reads up to 8 KiB without consuming the body, so the line below can
                    // peek again; a parse failure just yields no code.
                    val error = runCatching { safeJson(response.peekBody(8 * 1024L).string()) }.getOrNull()
                        ?.optJSONObject("error")?.optString("code").orEmpty()
                    // request_id is kept only in the 36-character hex-and-dash form, otherwise
                    // null.
                    val reference = runCatching { safeJson(response.peekBody(8 * 1024L).string()) }.getOrNull()
                        ?.optJSONObject("meta")?.optString("request_id")
                        ?.takeIf { Regex("[a-f0-9-]{36}").matches(it) }
                    val allowed = setOf(
                        "GUARD_UNAVAILABLE", "APP_UPDATE_REQUIRED", "GUARD_PENDING",
                        "INVALID_PHOTO", "PHOTO_NOT_ALLOWED", "PHOTO_TOO_LARGE", "PHOTO_LIMIT",
                        "PHOTO_REPLACEMENT_LIMIT", "PHOTOS_UNAVAILABLE", "REVISION_CONFLICT",
                        "WRITER_CONFLICT", "ATTEMPT_LOCKED", "ATTEMPT_CLOSED", "DEADLINE_EXCEEDED",
                        "SESSION_NOT_OPEN", "PROGRAM_NOT_OPEN", "STUDENT_SYNC_REQUIRED",
                        "YEAR_INACTIVE", "ATTEMPTS_EXHAUSTED", "NATIVE_DISABLED", "NOT_ELIGIBLE",
                        "STARTS_DISABLED", "INVALID_EXAM_TOKEN", "EXAM_TOKEN_INVALID",
                        "MAKEUP_ASSIGNED", "TOKEN_INVALID", "START_RECOVERY_REQUIRED",
                        "WRITER_RECOVERY_REQUIRED", "IDEMPOTENCY_CONFLICT", "PATCH_ALREADY_APPLIED",
                        "RATE_LIMITED", "NOT_FOUND", "INVALID_ANSWER_REQUEST", "CONTENT_UNSUPPORTED"
                    )
                    val publicErrors = setOf(
                        "TRANSFER_NOT_AVAILABLE", "TRANSFER_ALREADY_USED", "INVALID_TRANSFER",
                        "CHANNEL_NOT_ALLOWED", "FORBIDDEN", "INVALID_REQUEST", "PAYLOAD_TOO_LARGE",
                        "METHOD_NOT_ALLOWED", "SESSION_CONFIGURATION_INVALID"
                    )
                    // Unlisted codes fall back by status, checked in order: a 429 gives
                    // RATE_LIMITED, and a 503 with an unknown code gives
                    // COMMAND_SERVER_UNAVAILABLE.
                    val code = error.takeIf { it in allowed || it in publicErrors }
                        ?: when {
                            response.code == 429 -> "RATE_LIMITED"
                            response.code >= 500 -> "COMMAND_SERVER_UNAVAILABLE"
                            response.code in setOf(408, 425) -> "COMMAND_TIMEOUT"
                            else -> "COMMAND_HTTP_REJECTED"
                        }
                    // Retry-After counts only as whole seconds, clamped to 1..300, so "600"
                    // becomes 300 and a date form is dropped.
                    throw ApiFailure(
                        code,
                        reference,
                        response.header("Retry-After")?.toIntOrNull()?.coerceIn(1, 300),
                        response.code
                    )
                }
                val mime = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()
                // Parameters such as charset are stripped and case is ignored before comparing.
                require(mime == "application/json")
                val responseBody = requireNotNull(response.body)
                // An unknown length (-1) passes here; the loop below enforces the cap while
                // reading.
                require(responseBody.contentLength() <= 256 * 1024L)
                // Reads at most one byte past the limit so an oversized body is rejected
                val raw = responseBody.byteStream().use { stream ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(8192)
                    while (true) {
                        // With 262,100 bytes buffered, the next read asks for at most 45 bytes, so
                        // any excess pushes the size past 262,144 and the require fails.
                        val read = stream.read(chunk, 0, minOf(8192, 256 * 1024 + 1 - buffer.size()))
                        if (read < 0) break
                        buffer.write(chunk, 0, read)
                        require(buffer.size() <= 256 * 1024)
                    }
                    buffer.toString("UTF-8")
                }
                val root = safeJson(raw)
                // The timestamp is parsed only as a check; if it is missing or malformed, the
                // whole response is rejected.
                Instant.parse(root.getJSONObject("meta").getString("server_time"))
                root.getJSONObject("data")
            }
        } catch (error: ApiFailure) {
            // Rethrown first so the generic Exception handler below does not relabel it.
            throw error
        } catch (_: SocketTimeoutException) {
            throw ApiFailure("COMMAND_TIMEOUT")
        } catch (_: UnknownHostException) {
            throw ApiFailure("COMMAND_DNS_FAILURE")
        } catch (_: ConnectException) {
            throw ApiFailure("COMMAND_CONNECT_FAILURE")
        } catch (_: IOException) {
            // This handler sits after the more specific IOException subclasses, so they keep their
            // own codes.
            throw ApiFailure("COMMAND_NETWORK_FAILURE")
        } catch (_: Exception) {
            // Covers require failures and JSON errors from the success path.
            throw ApiFailure("COMMAND_RESPONSE_INVALID")
        }
    }

    // Rejects unbalanced or too deeply nested JSON before parsing it
    private fun safeJson(raw: String): JSONObject {
        var depth = 0
        var string = false
        var escaped = false
        raw.forEach { char ->
            if (string) {
                // Inside a string, a backslash escapes the next character, so \" does not close it
                // and brackets there are not counted.
                if (escaped) escaped = false else if (char == '\\') escaped = true else if (char == '"') string = false
                return@forEach
            }
            // The 17th nested opener fails the depth check.
            when (char) { '"' -> string = true; '{', '[' -> require(++depth <= 16); '}', ']' -> depth -= 1 }
            // A closer before its opener, as in "}{", drives depth negative.
            require(depth >= 0)
        }
        // Rejects an unterminated string or an unclosed bracket.
        require(!string && depth == 0)
        return JSONObject(raw)
    }
}
