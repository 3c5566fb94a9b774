/*
 * Fetches question pages and media for an exam attempt and checks every response before returning
 * it. Both public methods go through fetch, which builds the URL from the grant, sends the token
 * and writer headers, turns non-200 replies into a fixed set of error codes and reads the body
 * under a byte cap. The callers then parse and validate those bytes, and any failure becomes
 * ApiFailure("CONTENT_UNAVAILABLE"). The default client's network interceptor lets a request
 * through once, using the AtomicBoolean tag that fetch attaches.
 */
package sch.smkwaskita.cbt

import android.graphics.Bitmap
import sch.smkwaskita.cbt.auth.AuthCoordinator
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches attempt content with the current access token. A 401 invalidates that exact token through
 * [AuthCoordinator] and fails the current command; a network interceptor blocks automatic retries.
 */
class AttemptContentApi(
    private val token: () -> String,
    private val invalidate: (String) -> Unit,
    private val client: OkHttpClient = clientBuilder().build(),
    private val origin: String = "https://cbt.example",
) {
    constructor(auth: AuthCoordinator) : this(
        token = auth::accessToken,
        invalidate = auth::invalidateAccessToken,
        origin = auth.environment.examOrigin,
    )

    fun questions(grant: ContentGrant, cursor: String? = null): QuestionPage {
        // The cursor must be a canonical positive integer: "12" passes, while "012", "0" and "-3"
        // fail the round-trip or sign check.
        require(cursor == null || cursor.toIntOrNull()?.let { it > 0 && it.toString() == cursor } == true)
        val body = fetch(grant, "questions", cursor, "application/json", 256 * 1024)
        try {
            val rawJson = body.toString(Charsets.UTF_8)
            // This scan caps nesting at 64 before JSONObject runs, and skips brackets inside
            // strings and after escapes.
            var depth = 0; var inString = false; var escaped = false
            for (character in rawJson) {
                if (inString) {
                    if (escaped) {
                        escaped = false
                    } else if (character == '\\') {
                        escaped = true
                    } else if (character == '"') {
                        inString = false
                    }
                } else if (character == '"') {
                    inString = true
                } else if (character == '{' || character == '[') {
                    require(++depth <= 64)
                } else if (character == '}' || character == ']') {
                    require(--depth >= 0)
                }
            }
            require(depth == 0 && !inString)
            val root = JSONObject(rawJson)
            // Only the shape of server_time is checked; the parsed instant is discarded.
            Instant.parse(root.getJSONObject("meta").getString("server_time"))
            val data = root.getJSONObject("data")
            // Page data from another snapshot is rejected.
            require(data.get("snapshot_version") == grant.snapshot)
            val array = data.getJSONArray("items")
            require(array.length() <= 20)
            val items = (0 until array.length()).map {
                QuestionDecoder.decode(array.getJSONObject(it).toString())
            }
            val identifiers = items.map(NativeQuestion::id)
            require(identifiers.size == identifiers.distinct().size)
            // Positions must strictly increase and, with the next line, follow the cursor, so
            // cursor "5" rejects a page that starts at position 5.
            require(items.zipWithNext().all { (first, second) -> first.position < second.position })
            cursor?.let { previous -> require(items.all { it.position > previous.toInt() }) }
            val nextCursor = if (data.isNull("next_cursor")) null else data.get("next_cursor") as String
            // A next cursor must name the last item's position; items at 6, 7 and 8 require "8".
            require(nextCursor == null || (items.isNotEmpty() && nextCursor == items.last().position.toString()))
            return QuestionPage(items, nextCursor)
        } catch (_: Exception) {
            throw ApiFailure("CONTENT_UNAVAILABLE")
        }
    }

    fun image(grant: ContentGrant, media: QuestionMedia): Bitmap {
        // The id must be 1 to 20 digits with no leading zero before it is placed in the path.
        require(media.id.matches(Regex("[1-9][0-9]{0,19}")))
        // Passes the declared type, size and hash so that fetch enforces them.
        val body = fetch(grant, "media/${media.id}", null, media.mime, media.bytes, media.sha256)
        try { return QuestionImageDecoder.decode(body, media) }
        catch (_: Exception) { throw ApiFailure("CONTENT_UNAVAILABLE") }
    }

    private fun fetch(grant: ContentGrant, path: String, cursor: String?, mime: String, max: Int, hash: String? = null): ByteArray {
        require(max in 1..(8 * 1024 * 1024))
        // The value read here is also the one passed to invalidate on 401, so a token refreshed in
        // the meantime is not the one cleared.
        val authorization = examAccessToken(token)
        // Only the questions path gets the limit and cursor parameters.
        val url = "$origin/api/mobile/v1/attempts/${grant.attemptId}/$path".toHttpUrl().newBuilder()
            .addQueryParameter("snapshot_version", grant.snapshot)
            .apply { if (path == "questions") { addQueryParameter("limit", "20"); cursor?.let { addQueryParameter("cursor", it) } } }
            .build()
        // A fresh tag per request is what the interceptor flips on its first pass.
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $authorization")
            .header("X-CBT-Writer", grant.writer)
            .header("X-CBT-Writer-Epoch", grant.epoch)
            .header("Accept", mime)
            .header("Cache-Control", "no-store")
            .tag(AtomicBoolean::class.java, AtomicBoolean(false))
            .get().build()
        // ApiFailure passes through unchanged, and other exceptions become CONTENT_UNAVAILABLE.
        try {
            client.newCall(request).execute().use { response ->
                val code = response.code; val contentType = response.header("Content-Type")
                // The command fails instead of retrying.
                if (code == 401) { invalidate(authorization); throw ApiFailure("COMMAND_AUTH_REFRESH_PENDING") }
                if (code != 200) {
                    val allowed = setOf("WRITER_CONFLICT", "SNAPSHOT_CHANGED", "ATTEMPT_LOCKED", "ATTEMPT_CLOSED", "DEADLINE_EXCEEDED", "SESSION_CLOSED", "NATIVE_DISABLED", "CONTENT_UNAVAILABLE", "NOT_FOUND", "RATE_LIMITED")
                    // At most 8 KiB of the error body is peeked and brackets are counted; an
                    // unlisted code falls back to RATE_LIMITED for 429, otherwise
                    // CONTENT_UNAVAILABLE.
                    val errorCode = try {
                        val text = response.peekBody(8 * 1024).string()
                        require(text.count { it == '{' || it == '[' } <= 16)
                        JSONObject(text).getJSONObject("error").getString("code")
                    } catch (_: Exception) { "CONTENT_UNAVAILABLE" }
                    throw ApiFailure(errorCode.takeIf { it in allowed } ?: if (code == 429) "RATE_LIMITED" else "CONTENT_UNAVAILABLE")
                }
                // Parameters and case are ignored, so "image/PNG; q=1" matches "image/png".
                require(contentType?.substringBefore(';')?.trim()?.lowercase() == mime)
                hash?.let { require(response.header("X-Content-SHA256") == it) }
                val body = requireNotNull(response.body)
                // An unknown length (-1) passes here, and the read loop enforces the cap.
                require(body.contentLength() <= max)
                return body.byteStream().use { input ->
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); var total = 0
                    while (true) {
                        // Asking for at most max + 1 - total bytes means one byte over the cap
                        // fails: max 10 with 11 bytes sent.
                        val read = input.read(buffer, 0, minOf(buffer.size, max + 1 - total)); if (read < 0) break
                        total += read; require(total <= max); output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            }
        } catch (failure: ApiFailure) { throw failure } catch (_: Exception) { throw ApiFailure("CONTENT_UNAVAILABLE") }
    }

    companion object {
        /**
         * A second network attempt carrying the same tag, or a request without the tag, throws
         * instead of proceeding.
         */
        fun clientBuilder(): OkHttpClient.Builder = StudentApi.clientBuilder().addNetworkInterceptor { chain ->
            val intercepted = chain.request()
            if (intercepted.tag(AtomicBoolean::class.java)?.compareAndSet(false, true) == true) chain.proceed(intercepted) else throw IOException("Automatic retry blocked")
        }
    }
}
