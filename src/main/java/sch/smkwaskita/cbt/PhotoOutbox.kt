/*
 * Keeps at most one pending photo upload or delete as a JSON document in a JournalStore, so it
 * survives restarts. Its phase moves from staged through sending to acknowledged or rejected, and
 * clear then drops it. The caller must run stage, prepare, resolved and clear in that order. root
 * hands out copies of a cached document, save caches before writing, and a failed write is kept as
 * dirty for retryStorage.
 */
package sch.smkwaskita.cbt

import android.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PhotoOutbox(
    private val store: JournalStore,
) {
    /**
     * Callers only ever get copies, so their edits reach the cache only through save.
     */
    private var cached: JSONObject? = null
    /**
     * True while the cache holds a write that the store has not accepted.
     */
    private var dirty = false
    private var storageFailed = false
    fun hasStorageFailure(): Boolean = storageFailed

    private fun root(): JSONObject {
        cached?.let { return JSONObject(it.toString()) }
        return try {
            (store.read()?.let(::JSONObject) ?: JSONObject()).also {
                cached = JSONObject(it.toString())
                storageFailed = false
            }
        } catch (_: Exception) {
            storageFailed = true
            throw ApiFailure("LOCAL_PHOTO_STORAGE_FAILED")
        }
    }
    /**
     * The cache is updated first, so later reads see the new state even when the write throws.
     */
    private fun save(value: JSONObject) {
        cached = JSONObject(value.toString())
        dirty = true
        try {
            store.write(value.toString())
            dirty = false
            storageFailed = false
        } catch (_: Exception) {
            storageFailed = true
            throw ApiFailure("LOCAL_PHOTO_STORAGE_FAILED")
        }
    }

    fun retryStorage() {
        // Rewrites an unsaved document, or else re-reads the store to clear a read failure.
        if (dirty) save(requireNotNull(cached)) else root()
    }

    fun pending(): JSONObject? = root().takeIf { it.has("body") }
    /**
     * Text syncs when nothing is pending, or the photo is staged or rejected. An acknowledged
     * photo needs the revision exactly one past its base; base 4 allows only revision 5. Any parse
     * error blocks.
     */
    fun canSyncText(revision: Long): Boolean = try {
        val pending = pending() ?: return true
        pending.optString("phase") in setOf("staged", "rejected") ||
            (pending.optString("phase") == "acknowledged" &&
                JSONObject(pending.getString("body")).getLong("base_revision") + 1 == revision)
    } catch (_: Exception) {
        false
    }

    fun stage(
        grant: ContentGrant,
        question: String,
        photo: String,
        jpeg: ByteArray?,
    ): JSONObject {
        check(pending() == null)
        // A null jpeg means delete; otherwise it must be 1 to 2,097,152 bytes.
        require(jpeg == null || jpeg.size in 1..2_097_152)
        val body = JSONObject()
            .put("writer_token", grant.writer)
            .put("base_revision", -1)
            .put("question_id", question)
            .put("photo_id", photo)
            .put("operation", if (jpeg == null) "delete" else "put")
            .put("jpeg", if (jpeg == null) JSONObject.NULL else Base64.encodeToString(jpeg, Base64.NO_WRAP))
        return root().apply {
            put("attempt", grant.attemptId)
            put("epoch", grant.epoch)
            put("key", UUID.randomUUID().toString())
            put("phase", "staged")
            put("body", body.toString())
            save(this)
        }
    }

    /**
     * Only a staged entry gets the revision and moves to sending; later calls return it unchanged,
     * so retries resend the same body and key.
     */
    fun prepare(grant: ContentGrant, revision: Long): JSONObject = requireNotNull(pending()).apply {
        require(getString("attempt") == grant.attemptId && getString("epoch") == grant.epoch)
        if (optString("phase") == "staged") {
            require(revision >= 0)
            put("body", JSONObject(getString("body")).put("base_revision", revision).toString())
            put("phase", "sending")
            save(this)
        }
    }

    fun resolved(rejected: Boolean = false) {
        val pending = requireNotNull(pending())
        pending.put("phase", if (rejected) "rejected" else "acknowledged")
        save(pending)
    }

    fun clear() {
        val pending = root()
        // A rejected upload is kept as evidence (without its writer token); older evidence moves to history.
        if (pending.optString("phase") == "rejected" && pending.has("body")) {
            val body = JSONObject(pending.getString("body")).apply { remove("writer_token") }
            val history = pending.optJSONArray("history") ?: JSONArray()
            pending.optJSONObject("evidence")?.let(history::put)
            pending.put("history", history)
            pending.put(
                "evidence",
                JSONObject()
                    .put("attempt", pending.getString("attempt"))
                    .put("body", body.toString())
                    .put("phase", "rejected"),
            )
        }
        // attempt, history and evidence outlive the clear.
        listOf("body", "key", "epoch", "phase").forEach(pending::remove)
        save(pending)
    }
}
