/*
 * Fetches the student profile, exam listings, exam details and notification data from a mobile
 * JSON API using a bearer token, and checks each response strictly before turning it into Student,
 * Exam or ExamPage values. Every public method goes through the private get, which builds the
 * request, maps status codes to ApiFailure codes, caps the body size, checks the server time in
 * meta and returns the data object. Exam entries are then parsed by exam with the text, id and
 * date helpers. Exceptions inside get become ApiFailure("UNAVAILABLE"), but require failures after
 * get returns surface as IllegalArgumentException.
 */
package sch.smkwaskita.cbt

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import sch.smkwaskita.cbt.auth.AuthCoordinator
import sch.smkwaskita.updates.DeviceInfo

/**
 * token is read once per request, invalidate receives the token that drew a 401, and origin is the
 * prefix for every request URL.
 */
class StudentApi(
    private val token: () -> String,
    private val invalidate: (String) -> Unit,
    private val client: OkHttpClient = clientBuilder().build(),
    private val origin: String = ORIGIN
) {
    /**
     * Uses the coordinator's token supplier, invalidation method and exam origin, and keeps the
     * default client.
     */
    constructor(auth: AuthCoordinator) :
        this(auth::accessToken, auth::invalidateAccessToken, origin = auth.environment.examOrigin)

    /**
     * Missing fields read as 0, so a missing protocol fails while a missing minimum version
     * passes.
     */
    fun securityPolicy() {
        val data = get("security-policy")
        if (data.optInt("protocol") != 1 || data.optInt("minimum_version_code") > BuildConfig.VERSION_CODE) {
            throw ApiFailure("GUARD_UNAVAILABLE")
        }
    }

    fun me(): Student {
        // The optional fields fall back to empty strings and are cut to fixed lengths, while id,
        // name, class and year must be present strings.
        val data = get("me")
        return Student(
            id = id(data, "id"),
            name = text(data, "display_name"),
            className = text(data, "class_name"),
            year = text(data, "academic_year"),
            nisn = data.optString("nisn").take(30),
            gender = data.optString("gender").take(30),
            birthPlace = data.optString("birth_place").take(180),
            birthDate = data.optString("birth_date").take(30)
        )
    }

    fun exams(cursor: String? = null): ExamPage {
        // Cursors follow the same format as ids: 1 to 20 decimal digits with no leading zero.
        require(cursor == null || cursor.matches(Regex("[1-9][0-9]{0,19}")))
        val data = get("exams", cursor)
        val items = data.getJSONArray("items")
        // A page holds at most 20 items, which matches the limit query parameter that get adds for
        // this path.
        require(items.length() <= 20)
        val page = (0 until items.length()).map { exam(items.getJSONObject(it)) }

        require(page.map { it.id }.distinct().size == page.size)
        val next =
            if (data.isNull("next_cursor")) null else id(data, "next_cursor")
        // The next cursor must equal the last item's id; e.g. items 41, 42, 43 allow next_cursor
        // "43" or null, and a non-null cursor on an empty page fails because lastOrNull is null.
        require(next == null || next == page.lastOrNull()?.id)

        return ExamPage(page, next)
    }

    fun detail(examId: String): Exam {
        require(examId.matches(Regex("[1-9][0-9]{0,19}")))
        // The entry must describe the requested exam, so a mismatched id is rejected.
        return exam(get("exams/$examId")).also { require(it.id == examId) }
    }

    fun notifications(path: String, data: JSONObject?): JSONObject {
        require(
            path in setOf(
                "notifications",
                "notifications/read",
                "notifications/device",
                "notifications/device/remove"
            )
        )
        // Only the plain notifications path is read without a body; the other three paths need
        // one, which get sends as a POST.
        require((path == "notifications") == (data == null))
        // The limit counts bytes of the serialized body in the platform's default charset.
        require(data == null || data.toString().toByteArray().size <= 8192)
        return get(path, body = data)
    }

    private fun get(path: String, cursor: String? = null, body: JSONObject? = null): JSONObject {
        // The token is captured once, so a 401 invalidates exactly the token that was sent.
        val current = examAccessToken(token)
        val url = "$origin/api/mobile/v1/$path".toHttpUrl().newBuilder()
        if (path == "exams") {
            url.addQueryParameter("limit", "20")
            if (cursor != null) url.addQueryParameter("cursor", cursor)
        }
        val request =
            Request.Builder()
                .url(url.build())
                .header("Authorization", "Bearer $current")
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
        // Despite the method name, a non-null body turns the request into a JSON POST.
        if (body == null) request.get()
        else request.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        val call = request.build()
        try {
            // use closes the response on every path, including the paths that throw.
            client.newCall(call).execute().use { response ->
                if (response.code == 401) {
                    // The token is invalidated before the throw, so a retry by the caller reads a
                    // different token.
                    invalidate(current)
                    throw ApiFailure("COMMAND_AUTH_REFRESH_PENDING")
                }
                if (response.code != 200) {
                    throw ApiFailure(
                        when (response.code) {
                            404 -> "NOT_FOUND"
                            403 -> "NOT_ELIGIBLE"
                            429 -> "RATE_LIMITED"
                            else -> "UNAVAILABLE"
                        }
                    )
                }
                // Content-Type parameters are dropped and case is ignored, so "Application/JSON;
                // charset=utf-8" passes, while a missing header gives null and fails.
                require(
                    response
                        .header("Content-Type")
                        ?.substringBefore(';')
                        ?.trim()
                        ?.lowercase()
                        .equals("application/json")
                )
                // Read the body with a hard size cap
                val root = requireNotNull(response.body).byteStream().use {
                    JSONObject(
                        ByteArrayOutputStream().apply {
                            val buffer = ByteArray(4096)
                            while (true) {
                                // Requests at most one byte past the 262144 cap, so an oversized
                                // body fails the check after write without draining the stream;
                                // e.g. with 262140 bytes buffered, only 5 more are requested.
                                val wanted =
                                    minOf(buffer.size, 262144 + 1 - size())
                                val count = it.read(buffer, 0, wanted)
                                if (count < 0) break
                                write(buffer, 0, count)
                                require(size() <= 262144)
                            }
                        }.toString("UTF-8")
                    )
                }
                val serverTime = root.getJSONObject("meta").getString("server_time")
                // Parsed only to reject a malformed timestamp; the original string is what gets
                // stamped.
                Instant.parse(serverTime)
                val data = root.getJSONObject("data")

                // Stamp exam entries with the server time and the local receipt time
                val received = SystemClock.elapsedRealtime()
                if (path == "exams")
                    data.getJSONArray("items").run {
                        // exam reads these underscore fields back into serverTime and
                        // receivedElapsed.
                        for (i in 0 until length()) getJSONObject(i).put("_server_time", serverTime).put("_received", received)
                    }
                else if (path.startsWith("exams/")) data.put("_server_time", serverTime).put("_received", received)
                return data
            }
        } catch (failure: ApiFailure) {
            // Rethrown unchanged so that specific codes are not collapsed into UNAVAILABLE by the
            // catch below.
            throw failure
        } catch (_: Exception) {
            throw ApiFailure("UNAVAILABLE")
        }
    }

    private fun exam(value: JSONObject): Exam {
        val type = text(value, "assessment_type")
        val status = text(value, "status")
        // An unknown assessment type or status rejects the entry, and in exams it rejects the
        // whole page.
        require(type in setOf("daily", "simulation", "asas", "asaj", "midterm"))
        require(status in setOf("not_open", "available", "in_progress", "closed", "archived"))
        val room = if (value.isNull("room_name")) null else text(value, "room_name").also {
            require(it.length <= 120)
        }
        // The seat number must be a JSON integer from 1 to 500; a string or decimal value fails
        // the cast.
        val seat = if (value.isNull("seat_number")) null else (value.get("seat_number") as Int).also {
            require(it in 1..500)
        }
        val notice = if (value.isNull("access_notice")) null else text(value, "access_notice").also {
            require(it.length <= 500)
        }
        // Both flags must be real booleans, not strings; native_content_supported is only
        // type-checked here.
        require(
            value.get("native_enabled") is Boolean &&
                value.get("native_content_supported") is Boolean
        )
        // A non-integer duration throws the same exception a failed require would, and the value
        // must be between 1 and 600.
        val minutes =
            value.get("duration_minutes") as? Int ?: throw IllegalArgumentException("Failed requirement.")
        require(minutes in 1..600)
        return Exam(
            id = id(value, "id"),
            title = text(value, "title"),
            subject = text(value, "subject"),
            className = text(value, "class_name"),
            kind = type,
            status = status,
            startsAt = date(value, "starts_at"),
            endsAt = date(value, "ends_at"),
            minutes = minutes,
            nativeEnabled = value.get("native_enabled") as Boolean,
            roomName = room,
            seatNumber = seat,
            accessNotice = notice,
            requiresToken = value.optBoolean("requires_token", true),
            startNotice = if (value.isNull("start_notice")) null else text(value, "start_notice"),
            timingMode = value.optString("timing_mode", "duration"),
            serverTime = value.optString("_server_time").takeIf { it.isNotBlank() },
            receivedElapsed = value.optLong("_received", 0),
            roomMode = value.optString("room_mode", "onsite").also { require(it in setOf("onsite", "remote")) },
            statusLabel = if (value.has("status_label") && !value.isNull("status_label"))
                text(value, "status_label").also { require(it.length <= 140) }
            else null
        )
    }

    private fun text(value: JSONObject, key: String): String {
        // Missing keys and non-string values both throw, so every required text field must be a
        // JSON string of at most 1000 characters.
        val text = value.get(key) as String
        require(text.length <= 1000)
        return text
    }

    /**
     * Ids must arrive as JSON strings, not numbers.
     */
    private fun id(value: JSONObject, key: String): String =
        text(value, key).also { require(it.matches(Regex("[1-9][0-9]{0,19}"))) }

    private fun date(value: JSONObject, key: String): String? {
        if (value.isNull(key)) return null
        // JSON null maps to null; otherwise only timestamps ending in Z that Instant.parse accepts
        // get through.
        return text(value, key).also { require(it.endsWith("Z")); Instant.parse(it) }
    }

    companion object {
        const val ORIGIN = "https://e-learning.school.example"

        /**
         * Each request gets the guard header and a versioned user agent. Cookies, redirects and
         * automatic connection retries are turned off, and each call is limited to 25 seconds in
         * total.
         */
        fun clientBuilder(): OkHttpClient.Builder =
            OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(
                        chain.request()
                            .newBuilder()
                            .header("X-CBT-Guard", "1")
                            .header("User-Agent", DeviceInfo.userAgent("CBTExam", BuildConfig.VERSION_NAME))
                            .build()
                    )
                }
                .cookieJar(CookieJar.NO_COOKIES)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS)
    }
}
