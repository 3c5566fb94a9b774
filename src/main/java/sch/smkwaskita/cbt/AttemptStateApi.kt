/*
 * Reads exam-attempt state from an HTTP JSON API and checks response fields against fixed shapes
 * and ranges before building result objects. Every public call goes through fetch, which sends the
 * bearer token, reads a size-capped body, checks its nesting and returns the "data" object. Along
 * the way, fetch records the server clock next to elapsed realtime. decode wraps each step so that
 * any exception other than ApiFailure becomes ApiFailure("STATE_UNAVAILABLE"). reconcile reads the
 * status, pages through the answers, then reads the status again to confirm the two reads agree.
 */
package sch.smkwaskita.cbt

import android.os.SystemClock
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import sch.smkwaskita.cbt.auth.AuthCoordinator

class AttemptStateApi(
    private val token: () -> String,
    private val invalidate: (String) -> Unit,
    private val client: OkHttpClient = AttemptContentApi.clientBuilder().build(),
    private val origin: String = "https://exam.example",
) {
    /**
     * Written from meta.server_time after each successful fetch. With sampledAtElapsed, current
     * server time can be estimated as serverTime plus elapsedRealtime minus sampledAtElapsed.
     */
    @Volatile var serverTime: Instant = Instant.now()
        private set
    /**
     * Milliseconds of elapsed realtime taken just before the request whose response set
     * serverTime; both start from local clocks at construction.
     */
    @Volatile var sampledAtElapsed: Long = SystemClock.elapsedRealtime()
        private set

    constructor(auth: AuthCoordinator) : this(auth::accessToken, auth::invalidateAccessToken, origin = auth.environment.examOrigin)

    fun startResolution(exam: String, key: String): String = decode {
        resolution(exam, key, "start-resolution")
    }
    fun transferResolution(exam: String, key: String): String = decode {
        resolution(exam, key, "transfer-resolution")
    }
    /**
     * The key must be a lowercase hyphenated 8-4-4-4-12 hex string, and the reply must echo both
     * the exam and the key, so a reply meant for another request is rejected.
     */
    private fun resolution(exam: String, key: String, path: String): String {
        validId(exam)
        require(Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}") matches key)
        val data = fetch(exam, path + "/" + key, examPath = true)
        require(data.str("exam_id") == exam && data.str("request_key") == key)
        val state = data.str("state")
        require(state in setOf("active", "completed", "closed", "deleted", "missing"))
        return state
    }
    /**
     * Returns the state and the exam id. The exam id is null exactly when the state is "missing",
     * so "missing" paired with exam_id "7" fails.
     */
    fun resolution(id: String): Pair<String, String?> = decode {
        validId(id)
        val data = fetch(id, "resolution")
        require(data.str("attempt_id") == id)
        val state = data.str("state")
        require(state in setOf("active", "completed", "closed", "deleted", "missing"))
        val exam = if (data.isNull("exam_id")) null else validId(data.str("exam_id"))
        require((state == "missing") == (exam == null))
        state to exam
    }

    /**
     * validId runs outside decode, so a malformed id throws IllegalArgumentException to the caller
     * rather than ApiFailure.
     */
    fun status(id: String): AttemptStatus {
        validId(id)
        return decode {
        val d = fetch(id)
        require(d.str("id") == id)
        val st = d.str("status")
        require(st in setOf("in_progress", "submitted", "auto_submitted", "graded", "invalidated"))
        val total = d.num("question_total", 1, 1000).toInt()
        // The answered count is bounded by the total, e.g. total 40 allows 0 to 40.
        val answered = d.num("answered_total", 0, total.toLong()).toInt()
        val p = d.getJSONObject("policy")
        require(p.str("contract_version") == "1" && p.str("deadline_policy") == "server_decision_time_strict")
        // The policy values are pinned to exact constants, so any other contract or limit fails
        // decoding.
        require(p.num("max_batch_bytes") == 262144L && p.num("max_patches") == 20L && p.num("essay_max_codepoints") == 10000L)
        // A non-string entry throws ClassCastException, which decode turns into STATE_UNAVAILABLE;
        // the receipt flag is whether "receipt" appears here.
        val actions = d.getJSONArray("allowed_actions").let { a -> List(a.length()) { a.get(it) as String } }
        require(actions.all { it in setOf("read_questions", "read_answers", "save", "submit", "resume", "receipt") })
        AttemptStatus(
            d.str("id"), validId(d.str("exam_id")), st, d.num("revision"), d.num("writer_epoch", 1, 0xffffffffL),
            d.hash("snapshot_version"), d.date("deadline_at"), d.get("expired") as Boolean, d.get("security_locked") as Boolean,
            answered, total, "receipt" in actions,
        )
        }
    }

    fun answers(grant: ContentGrant, revision: Long, cursor: String? = null): CanonicalPage {
        // The revision must be below 0x20_0000_0000_0000, that is 2^53. The cursor must be a
        // canonical positive decimal: "5" passes, while "05" and "0" fail. Both checks throw
        // outside decode.
        require(revision in 0..<0x20_0000_0000_0000L)
        cursor?.let { require(it.toIntOrNull()?.let { n -> n > 0 && n.toString() == it } == true) }
        return decode {
        // The query always carries revision, snapshot_version and limit 100, and adds a cursor
        // only when one is given.
        val d = fetch(grant.attemptId, "answers", grant, mapOf("revision" to revision.toString(), "snapshot_version" to grant.snapshot, "limit" to "100") + cursor.orEmpty().let { if (it.isEmpty()) emptyMap() else mapOf("cursor" to it) })
        require(d.str("attempt_id") == grant.attemptId && d.hash("snapshot_version") == grant.snapshot)
        // Thrown as ApiFailure, so it passes through decode as REVISION_CONFLICT instead of
        // collapsing to STATE_UNAVAILABLE.
        if (d.num("revision") != revision) throw ApiFailure("REVISION_CONFLICT")
        val array = d.getJSONArray("items"); require(array.length() <= 100)
        val items = List(array.length()) { array.getJSONObject(it).run {
            val options = getJSONArray("selected_option_ids"); require(options.length() <= 50)
            val ids = List(options.length()) { i -> validId(options.get(i) as String) }
            require(ids.distinct().size == ids.size)
            val essay = if (isNull("answer_text")) null else get("answer_text") as String
            require(essay == null || essay.codePointCount(0, essay.length) <= 10_000)
            CanonicalAnswer(validId(str("question_id")), ids, essay, get("is_doubtful") as Boolean)
        }}
        require(items.map { it.questionId }.distinct().size == items.size)
        val next = if (d.isNull("next_cursor")) null else d.str("next_cursor")
        // A next cursor is allowed only after a non-empty page and must be greater than the
        // current one, so paging moves forward and reconcile's loop ends. Cursor "100" with next
        // "200" passes; next "100" fails.
        require(next == null || (items.isNotEmpty() && next.toIntOrNull()?.let { it > 0 && it.toString() == next && (cursor == null || it > cursor.toInt()) } == true))
        CanonicalPage(items, next)
        }
    }

    @Throws(ApiFailure::class)
    fun reconcile(grant: ContentGrant, budget: AttemptLoadBudget? = null): ReconciledAttempt {
        val a = status(grant.attemptId)
        if (a.status != "in_progress") throw ApiFailure("ATTEMPT_CLOSED")
        if (a.locked) throw ApiFailure("ATTEMPT_LOCKED")
        if (a.expired) throw ApiFailure("DEADLINE_EXCEEDED")
        // The Long epoch is compared as its decimal string with the grant's string epoch.
        if (a.epoch.toString() != grant.epoch) throw ApiFailure("WRITER_CONFLICT")
        if (a.snapshot != grant.snapshot) throw ApiFailure("SNAPSHOT_CHANGED")
        val all = ArrayList<CanonicalAnswer>(); val seen = HashSet<String>(); var cursor: String? = null
        do {
            budget?.await(true)
            // A question id already seen on an earlier page fails the whole reconcile.
            val page = answers(grant, a.revision, cursor); if (page.items.any { !seen.add(it.questionId) }) throw ApiFailure("STATE_UNAVAILABLE")
            all += page.items
            // With total 3, a page that brings the count to 3 but still has a next cursor fails,
            // since no further answers can fit.
            if (all.size > a.total || (page.next != null && all.size >= a.total)) throw ApiFailure("STATE_UNAVAILABLE")
            cursor = page.next
        } while (cursor != null)
        if (all.size != a.total) throw ApiFailure("STATE_UNAVAILABLE")
        // A second status read must match the first, otherwise the answers changed while paging.
        val checked = status(grant.attemptId)
        if (checked != a) throw ApiFailure("REVISION_CONFLICT")
        return ReconciledAttempt(checked, all.toList())
    }

    fun receipt(id: String): SubmissionReceipt {
        validId(id)
        return decode {
        val d = fetch(id, "receipt")
        require(d.str("attempt_id") == id)
        val receipt = d.str("receipt_id")
        require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") matches receipt)
        val total = d.num("question_total", 1, 1000).toInt()
        val reason = d.str("reason")
        val grading = d.str("grading_state")
        require(reason in setOf("student_submit", "deadline_reached", "session_closed") && grading in setOf("pending_review", "processed"))
        SubmissionReceipt(receipt, id, d.date("submitted_at"), d.num("accepted_revision"), d.num("answered_total", 0, total.toLong()).toInt(), total, reason, grading)
        }
    }

    private fun fetch(id: String, path: String = "", grant: ContentGrant? = null, query: Map<String, String> = emptyMap(), examPath: Boolean = false): JSONObject {
        val bearer = examAccessToken(token)
        // The URL is origin/api/mobile/v1/{exams|attempts}/{id}[/path]; id "42" with path
        // "answers" gives .../attempts/42/answers, and query entries are then URL-encoded by the
        // builder.
        val url = (origin + "/api/mobile/v1/" + (if (examPath) "exams" else "attempts") + "/" + id + if (path.isEmpty()) "" else "/$path").toHttpUrl().newBuilder().apply { query.forEach { addQueryParameter(it.key, it.value) } }.build()
        val request = Request.Builder().url(url).header("Authorization", "Bearer $bearer").header("Accept", "application/json").header("Cache-Control", "no-store").tag(AtomicBoolean::class.java, AtomicBoolean())
        // Writer headers are sent only for grant-scoped calls such as answers.
        grant?.let { request.header("X-CBT-Writer", it.writer).header("X-CBT-Writer-Epoch", it.epoch) }
        // Taken before the call so the server time is paired with the moment the request started.
        val sample = SystemClock.elapsedRealtime()
        return decode {
        client.newCall(request.get().build()).execute().use { response ->
            if (response.code == 401) { invalidate(bearer); throw ApiFailure("COMMAND_AUTH_REFRESH_PENDING") }
            if (response.code != 200) {
                // Peeks at most 8192 bytes of the error body; unparseable or too-deep JSON yields
                // null, and the code then falls back below.
                val envelope = try { boundedJson(response.peekBody(8192).string()) } catch (e: Exception) { null }
                val errorCode = envelope?.optJSONObject("error")?.optString("code") ?: "STATE_UNAVAILABLE"
                // Keeps the request id only when it is 36 characters of lowercase hex and hyphens.
                val reference = envelope?.optJSONObject("meta")?.optString("request_id")?.takeIf { it matches Regex("[a-f0-9-]{36}") }
                val known = setOf("WRITER_CONFLICT", "REVISION_CONFLICT", "SNAPSHOT_CHANGED", "ATTEMPT_LOCKED", "ATTEMPT_CLOSED", "DEADLINE_EXCEEDED", "SESSION_NOT_OPEN", "NATIVE_DISABLED", "NOT_ELIGIBLE", "RECEIPT_NOT_READY", "RATE_LIMITED", "NOT_FOUND")
                // NOT_FOUND counts only on a 404 with a JSON content type; otherwise require
                // throws and decode reports STATE_UNAVAILABLE.
                if (errorCode == "NOT_FOUND") require(response.code == 404 && response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase() == "application/json")
                // An unknown code maps to RATE_LIMITED on 429, else STATE_UNAVAILABLE. Retry-After
                // is read as whole seconds clamped to 1..300, and a non-integer gives null.
                val code = if (errorCode in known) errorCode else if (response.code == 429) "RATE_LIMITED" else "STATE_UNAVAILABLE"
                throw ApiFailure(code, reference, response.header("Retry-After")?.toIntOrNull()?.coerceIn(1, 300))
            }
            require(response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase() == "application/json")
            // An unknown length (-1) passes here, so the read loop below enforces the cap as well.
            val body = requireNotNull(response.body); require(body.contentLength() <= 262_144)
            val text = body.byteStream().use { input ->
                val out = java.io.ByteArrayOutputStream(); val buffer = ByteArray(8192)
                // Each read asks for at most 262145 minus the bytes held, so one byte past the cap
                // is still fetched and caught. After 262144 bytes, one more byte makes the size
                // 262145 and fails.
                while (true) { val n = input.read(buffer, 0, minOf(buffer.size, 262_145 - out.size())); if (n < 0) break; out.write(buffer, 0, n); require(out.size() <= 262_144) }
                out.toString("UTF-8")
            }
            val root = boundedJson(text)
            val meta = root.getJSONObject("meta")
            // The time is recorded only after the body parses and meta exists; the sample comes
            // from before the call.
            serverTime = meta.date("server_time"); sampledAtElapsed = sample
            root.getJSONObject("data")
        }
        }
    }

    /**
     * Nested decode calls are harmless because an inner ApiFailure is rethrown unchanged.
     */
    private inline fun <T> decode(block: () -> T): T = try {
        block()
    } catch (failure: ApiFailure) {
        throw failure
    } catch (e: Exception) {
        throw ApiFailure("STATE_UNAVAILABLE")
    }

    // Rejects unbalanced input or nesting deeper than 16 levels before handing it to the parser.
    private fun boundedJson(raw: String): JSONObject {
        var depth = 0; var inString = false; var escaped = false
        for (ch in raw) {
            if (inString) {
                // A backslash escapes one character, so quotes and brackets inside strings never
                // change the depth; "{\"a\":\"[\"}" stays at depth 1.
                if (escaped) escaped = false else if (ch == '\\') escaped = true else if (ch == '"') inString = false
            } else when (ch) {
                '"' -> inString = true
                '{', '[' -> if (++depth > 16) throw IllegalArgumentException("Failed requirement.")
                '}', ']' -> if (--depth < 0) throw IllegalArgumentException("Failed requirement.")
            }
        }
        require(depth == 0 && !inString)
        return JSONObject(raw)
    }
    /**
     * Strings longer than 100 characters, or non-string values, fail, and decode reports them as
     * STATE_UNAVAILABLE.
     */
    private fun JSONObject.str(key: String) = get(key).let { it as String }.also { require(it.length <= 100) }
    private fun JSONObject.hash(key: String) = str(key).also { require(Regex("[a-f0-9]{64}") matches it) }
    /**
     * Accepts 1 to 20 digits with no leading zero. A 20-digit id is compared as a string against
     * 2^64-1, which orders correctly at equal length, so "18446744073709551616" fails.
     */
    private fun validId(id: String) = id.also { require(Regex("[1-9][0-9]{0,19}") matches it && (it.length < 20 || it <= "18446744073709551615")) }
    /**
     * Only UTC timestamps ending in Z are accepted.
     */
    private fun JSONObject.date(key: String) = str(key).let { require(it.endsWith("Z")); Instant.parse(it) }
    /**
     * Only Int or Long values from JSONObject.get pass, so 3.0 or "3" fail. The default ceiling is
     * 2^53-1.
     */
    private fun JSONObject.num(key: String, min: Long = 0L, max: Long = 0x1f_ffff_ffff_ffffL): Long {
        val v = get(key); require(v is Int || v is Long)
        return (v as Number).toLong().also { require(it in min..max) }
    }
}
