/*
 * Keeps one owner's exam-attempt state as a single JSON document in a JournalStore, so queued
 * answers, outbound requests and server grants survive a restart. Every mutation goes through
 * change, which edits a deep copy, writes it to the store and only then swaps it in, and public
 * methods other than toString lock on the instance. Outbound calls (start, transfer, recovery,
 * guard, answer batch, event batch, submit) are first saved with a random key and a serialized
 * body, and the stored copy is returned again until the matching accept method checks the server
 * reply and clears it. The stored grant's attempt id, writer epoch and token gate most operations:
 * edits and batches are refused while a guard, recovery, transfer, reconciliation or receipt is
 * present, and accepting a transfer or recovery grant moves unsent answers into recovery evidence.
 */
package sch.smkwaskita.cbt

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * pendingPhoto reports whether an attempt id still has photo work outstanding, and by default it
 * reports none; owner is checked in init, which runs after the stored journal has already been
 * read.
 */
class AttemptJournal(
    private val owner: String,
    private val store: JournalStore,
    private val pendingPhoto: (String) -> Boolean = { false },
) {
    // Rejects a stored journal (IllegalArgumentException) that belongs to another owner or has a
    // version other than 1; with nothing stored, it starts a fresh one with a random client
    // instance id and an empty pending map, which reaches the store only when init persists it.
    private var root: JSONObject = store.read()?.let(::JSONObject)
        ?.also { require(it.getString("owner") == owner && it.getInt("v") == 1) }
        ?: JSONObject().put("v", 1).put("owner", owner)
            .put("client", UUID.randomUUID().toString())
            .put("pending", JSONObject())

    init {
        require(owner.matches(Regex("[1-9][0-9]{0,19}")))
        // Archived attempts that are now fully settled move into the bounded completed history.
        val next = JSONObject(root.toString())
        val archived = next.optJSONObject("unavailable_attempts")
        archived?.keys()?.asSequence()?.toList()?.forEach { key ->
            val attempt = archived.getJSONObject(key)
            if (cleanCompleted(attempt)) {
                rememberCompleted(next, key, attempt)
                archived.remove(key)
            }
        }
        // The journal is rewritten on every construction, even when nothing moved, which is also
        // how a freshly created journal first reaches the store.
        persist(next)
    }

    // The store write comes first: if it throws, root keeps the previous document, so memory is
    // never ahead of what was saved.
    private fun persist(next: JSONObject) {
        store.write(next.toString())
        root = next
    }
    // Edits a JSON round-trip copy, so an exception inside edit leaves both root and the store
    // untouched; each call writes the whole document once.
    private fun change(edit: (JSONObject) -> Unit) = persist(JSONObject(root.toString()).also(edit))

    @Synchronized
    fun hasGuard(): Boolean = root.has("guard")

    @Synchronized
    fun enterGuard(process: String) {
        // Does nothing once a receipt exists or before a grant; a process name different from the
        // one last recorded sets restart_pending before the new name is stored, in two separate
        // writes.
        if (receipt() != null || grant() == null) return
        val previous = root.optString("guard_process", "")
        if (previous.isNotEmpty() && previous != process) change { it.put("restart_pending", true) }
        change { it.put("guard_process", process) }
    }

    // At most one guard exists at a time, and its key doubles as the event_id so the lock reply
    // can be matched. The guard stays stored after it is sent, which keeps edit, batch and
    // submission blocked until acceptReceipt, acceptTransfer, acceptRecovery or archiveUnavailable
    // removes it.
    @Synchronized
    fun guard(reason: String) {
        require(reason in setOf("background", "multi_window", "overlay", "interrupted"))
        val access = grant() ?: return
        if (receipt() != null || hasGuard()) return
        val key = UUID.randomUUID().toString()
        change {
            it.put("guard", JSONObject()
                .put("attempt", access.attemptId)
                .put("epoch", access.epoch)
                .put("key", key)
                .put("sent", false)
                .put("body", JSONObject()
                    .put("event_id", key)
                    .put("reason", reason)
                    .put("writer_token", access.writer)
                    .toString()))
        }
    }

    // Returns a copy only while the guard is unsent; after acceptGuard it yields null while
    // hasGuard stays true.
    @Synchronized
    fun guardRequest(): JSONObject? = root.optJSONObject("guard")
        ?.takeIf { !it.optBoolean("sent") }
        ?.let { JSONObject(it.toString()) }

    @Synchronized
    fun acceptGuard(result: JSONObject) {
        // Throws JSONException without a stored guard. The reply must name the same attempt, the
        // same epoch compared as decimal strings, and the same event, and locked must be the
        // boolean true, not a string.
        val guard = root.getJSONObject("guard")
        require(result.getString("attempt_id") == guard.getString("attempt") &&
            result.getLong("writer_epoch").toString() == guard.getString("epoch") &&
            result.getString("event_id") == guard.getString("key") && result["locked"] == true)
        change { it.getJSONObject("guard").put("sent", true) }
    }

    // Rebuilds ContentGrant from the stored server reply; writer_epoch becomes its decimal string,
    // the form the string comparisons elsewhere in this class expect.
    @Synchronized
    fun grant(): ContentGrant? = root.optJSONObject("grant")?.let {
        ContentGrant(it.getString("attempt_id"), it.getString("writer_token"),
            it.getLong("writer_epoch").toString(), it.getString("snapshot_version"))
    }

    @Synchronized fun revision() = root.optLong("revision", 0)
    @Synchronized fun examId() = if (root.has("exam")) root.getString("exam") else null
    @Synchronized fun receipt(): String? = root.optJSONObject("receipt")?.toString()
    // Throws if the pending map is absent; the fresh journal, acceptTransfer, acceptRecovery and
    // archiveUnavailable all store one.
    @Synchronized fun pendingCount() = root.getJSONObject("pending").length()
    @Synchronized fun hasFlight() = root.has("flight")
    @Synchronized fun hasSubmit() = root.has("submit")
    @Synchronized fun hasRecovery() = root.has("recovery")
    @Synchronized fun hasTransfer() = root.has("transfer")
    @Synchronized
    fun unavailableCount(): Int = root.optJSONObject("unavailable_attempts")?.length() ?: 0
    @Synchronized
    fun completedCount(): Int = root.optJSONArray("completed_history")?.length() ?: 0
    @Synchronized
    fun pendingTransferKey(): String? = root.optJSONObject("transfer")?.getString("key")

    // An archived attempt counts as settled only with a receipt and a grant for the same attempt,
    // a lowercase UUID-shaped receipt_id, no unsent patches, no answer flight, no pending recovery
    // evidence, and no photo work reported by pendingPhoto.
    private fun cleanCompleted(item: JSONObject): Boolean {
        val receipt = item.optJSONObject("receipt") ?: return false
        val grant = item.optJSONObject("grant") ?: return false
        return receipt.optString("attempt_id") == grant.optString("attempt_id") &&
            receipt.optString("receipt_id").matches(
                Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")
            ) && (item.optJSONObject("pending")?.length() ?: 0) == 0 &&
            !item.has("flight") &&
            (item.optJSONObject("recovery_evidence")?.optJSONObject("pending")?.length() ?: 0) == 0 &&
            !pendingPhoto(grant.getString("attempt_id"))
    }

    // Replaces any entry with the same key, appends a slimmed record (exam, attempt id, copy of
    // the receipt) and keeps the newest 50: with 50 distinct entries stored, a new key gives 51
    // and the oldest one is dropped.
    private fun rememberCompleted(next: JSONObject, key: String, item: JSONObject) {
        val source = next.optJSONArray("completed_history") ?: JSONArray()
        val kept = JSONArray()
        for (index in 0 until source.length()) {
            val old = source.getJSONObject(index)
            if (old.optString("key") != key) kept.put(old)
        }
        kept.put(JSONObject()
            .put("key", key)
            .put("exam", item.getString("exam"))
            .put("grant", JSONObject()
                .put("attempt_id", item.getJSONObject("grant").getString("attempt_id")))
            .put("receipt", JSONObject(item.getJSONObject("receipt").toString())))
        val bounded = JSONArray()
        for (index in maxOf(0, kept.length() - 50) until kept.length()) {
            bounded.put(kept.getJSONObject(index))
        }
        next.put("completed_history", bounded)
    }

    // Keeps the newest 49 entries and appends one, which caps the history at 50 with no
    // de-duplication. examId() reads root, not next, so it still returns the exam when the caller
    // removes it from next in the same edit.
    private fun rememberResolvedRequest(next: JSONObject, key: String, reason: String) {
        val source = next.optJSONArray("request_history") ?: JSONArray()
        val bounded = JSONArray()
        for (index in maxOf(0, source.length() - 49) until source.length()) {
            bounded.put(source.getJSONObject(index))
        }
        bounded.put(JSONObject()
            .put("key", key)
            .put("exam", examId())
            .put("state", reason))
        next.put("request_history", bounded)
    }

    // The budget is tied to the attempt and epoch it was written under; with no grant or under a
    // newer epoch it reads 0, and stored values are clamped to 0..60000 ms.
    @Synchronized
    fun interruptionUsed(): Long {
        val access = grant() ?: return 0
        val budget = root.optJSONObject("interruption_budget") ?: return 0
        return if (budget.optString("attempt") == access.attemptId &&
            budget.optString("epoch") == access.epoch
        ) budget.optLong("used", 0).coerceIn(0, 60_000)
        else 0
    }

    // Only raises the stored value: with 30000 stored, 20000 is ignored and 70000 is clamped to
    // 60000 and saved. A budget from an older epoch reads as 0, so the first write under a new
    // epoch replaces it.
    @Synchronized
    fun interruptionUsed(value: Long) {
        val access = grant() ?: return
        val next = value.coerceIn(0, 60_000)
        if (next <= interruptionUsed()) return
        change {
            it.put("interruption_budget", JSONObject()
                .put("attempt", access.attemptId)
                .put("epoch", access.epoch)
                .put("used", next))
        }
    }

    // Moves the current attempt out of the active slots under the key exam:attempt. A settled
    // attempt goes into completed history and any other into the unavailable archive; then the
    // active fields are cleared and pending is reset.
    @Synchronized
    fun archiveUnavailable(
        expected: ContentGrant,
        reason: String = "deleted",
        serverReceipt: JSONObject? = null,
    ) {
        require(reason in setOf("deleted", "closed", "completed", "missing_confirmed"))
        // A server receipt must be for the expected attempt and have a 36-character hex-and-hyphen
        // id; it replaces any receipt already present in the snapshot.
        if (serverReceipt != null) {
            require(serverReceipt.getString("attempt_id") == expected.attemptId &&
                serverReceipt.getString("receipt_id")
                    .matches(Regex("[a-f0-9-]{36}")))
        }
        // With no grant this throws IllegalArgumentException; a grant that differs from expected
        // in any of the four fields gives IllegalStateException.
        val access = requireNotNull(grant())
        check(access.attemptId == expected.attemptId &&
            access.epoch == expected.epoch && access.writer == expected.writer &&
            access.snapshot == expected.snapshot)
        val key = "${examId()}:${expected.attemptId}"
        val archived = root.optJSONObject("unavailable_attempts") ?: JSONObject()
        // The snapshot is the whole journal minus both histories, so archive entries do not nest
        // earlier archives inside them.
        val attempt = JSONObject(root.toString())
            .apply {
                remove("unavailable_attempts")
                remove("completed_history")
                put("archive_reason", reason)
                put("archived_at", Instant.now().toString())
                serverReceipt?.let { put("receipt", it) }
            }
        val completed = cleanCompleted(attempt)
        // The archive holds at most 20 unsettled attempts; a settled attempt, or a key already in
        // the archive, is still accepted when it is full.
        if (!completed && !archived.has(key) && archived.length() >= 20) {
            throw ApiFailure("ARCHIVE_FULL")
        }
        change {
            val nextArchive = it.optJSONObject("unavailable_attempts") ?: JSONObject()
            if (completed) {
                rememberCompleted(it, key, attempt)
                nextArchive.remove(key)
            } else {
                nextArchive.put(key, attempt)
            }
            it.put("unavailable_attempts", nextArchive)
            // interruption_budget and photo_epoch are left in place, but their getters compare
            // them to the grant, so with no grant they read as 0 and null.
            listOf("grant", "receipt", "exam", "start", "submit", "flight",
                "recovery", "transfer", "guard", "guard_process", "recovery_reconcile",
                "observations", "revision", "recovery_evidence", "last_failure")
                .forEach(it::remove)
            it.put("pending", JSONObject())
        }
    }

    // Records a foreground or protection transition for the expected writer. Returns false when
    // the grant differs, when a receipt, transfer or recovery exists, when the state has not
    // changed, or when 100 events are already queued.
    fun observe(
        expected: ContentGrant,
        foreground: Boolean,
        elapsed: Long,
        protection: Boolean = false,
    ): Boolean = synchronized(this) {
        val access = grant() ?: return false
        if (access.attemptId != expected.attemptId ||
            access.epoch != expected.epoch || access.writer != expected.writer ||
            receipt() != null || hasTransfer() || hasRecovery()
        ) return false
        // Elapsed must stay below 2^53, the range in which every integer is exact as a double.
        require(elapsed in 0..<9_007_199_254_740_992L)
        // Observations written under another attempt or epoch are replaced by an empty set, which
        // also drops their queued items and any event flight.
        var observations = root.optJSONObject("observations")
            ?.takeIf {
                it.optString("attempt_id") == access.attemptId &&
                    it.optString("epoch") == access.epoch
            }?.let { JSONObject(it.toString()) }
            ?: JSONObject().put("attempt_id", access.attemptId)
                .put("epoch", access.epoch).put("items", JSONArray())
        val key = if (protection) "protection_returned" else "foreground"
        // Foreground and protection each keep a last-known state, so a repeated state is ignored:
        // two calls in a row with foreground false record one foreground_left.
        if (observations.has(key) && observations.getBoolean(key) == foreground) return false
        val events = observations.getJSONArray("items")
        if (events.length() >= 100) return false
        val type = if (protection) if (foreground) "protection_returned" else "protection_started"
            else if (foreground) "foreground_returned" else "foreground_left"
        events.put(JSONObject()
            .put("event_id", UUID.randomUUID().toString())
            .put("type", type)
            .put("client_elapsed_ms", elapsed))
        observations.put(key, foreground)
        change { it.put("observations", observations) }
        true
    }

    // Builds an event request from the first 20 queued items only when no event flight exists;
    // otherwise the stored flight is returned with its original key, so a retry resends the same
    // events.
    @Synchronized
    fun eventBatch(): JSONObject? {
        val access = grant() ?: return null
        val observations = root.optJSONObject("observations") ?: return null
        if (receipt() != null || hasRecovery() || hasTransfer() ||
            observations.optString("attempt_id") != access.attemptId ||
            observations.optString("epoch") != access.epoch ||
            observations.getJSONArray("items").length() == 0) return null
        if (!observations.has("flight")) {
            val events = observations.getJSONArray("items")
            val copy = JSONArray()
            for (index in 0 until minOf(20, events.length())) {
                copy.put(events.getJSONObject(index))
            }
            val batch = JSONObject()
                .put("attempt_id", access.attemptId)
                .put("epoch", access.epoch)
                .put("key", UUID.randomUUID().toString())
                .put("body", JSONObject()
                    .put("writer_token", access.writer)
                    .put("events", copy)
                    .toString())
            change { next ->
                next.getJSONObject("observations").put("flight", batch)
            }
        }
        return JSONObject(root.getJSONObject("observations").getJSONObject("flight").toString())
    }

    @Synchronized
    fun health(type: String, elapsed: Long) {
        // Appends a health event for the current grant unless a receipt, transfer or recovery
        // exists; it shares the 100-item cap with observe.
        val access = grant() ?: return
        if (receipt() != null || hasRecovery() || hasTransfer()) return
        require(type in setOf("client_sync_ok", "client_network_pending",
            "client_photo_pending", "client_guard_pending", "client_storage_failed",
            "client_writer_conflict", "client_photo_io_failed",
            "client_http_rejected", "client_state_unavailable",
            "client_rate_limited"))
        val observations = root.optJSONObject("observations")
            ?.takeIf {
                it.optString("attempt_id") == access.attemptId &&
                    it.optString("epoch") == access.epoch
            }
            ?.let { JSONObject(it.toString()) }
            ?: JSONObject()
                .put("attempt_id", access.attemptId)
                .put("epoch", access.epoch)
                .put("items", JSONArray())
        // The same health type is recorded at most once per minute.
        if (observations.optString("health_type") == type &&
            elapsed - observations.optLong("health_at", 0) < 60_000
        ) return
        // client_sync_ok at 10000 and again at 50000 is skipped, since 40000 < 60000; at 70000 it
        // is recorded. An elapsed value below the last one also counts as within the minute.
        val events = observations.getJSONArray("items")
        if (events.length() >= 100) return
        events.put(JSONObject()
            .put("event_id", UUID.randomUUID().toString())
            .put("type", type).put("client_elapsed_ms", elapsed))
        // Only the most recent health type and time are kept, so alternating two types is never
        // throttled.
        observations.put("health_type", type).put("health_at", elapsed)
        change { it.put("observations", observations) }
    }

    @Synchronized
    fun acknowledgeEvents(result: JSONObject) {
        // Throws without an event flight. The flight and the reply must belong to the current
        // attempt and epoch, writer_epoch must be a JSON integer, and accepted_event_ids must
        // equal the sent ids in the same order.
        val flight = root.getJSONObject("observations").getJSONObject("flight")
        val access = requireNotNull(grant())
        require(access.attemptId == flight.getString("attempt_id") &&
            access.epoch == flight.getString("epoch"))
        require(result["attempt_id"] == access.attemptId &&
            (result["writer_epoch"] is Int || result["writer_epoch"] is Long) &&
            result.getLong("writer_epoch").toString() == access.epoch)
        val events = JSONObject(flight.getString("body")).getJSONArray("events")
        val expected = (0 until events.length()).map {
            events.getJSONObject(it).getString("event_id")
        }
        val accepted = result.getJSONArray("accepted_event_ids").let { array ->
            (0 until array.length()).map { array.get(it) }
        }
        require(accepted == expected)
        // Removes only the sent ids, so events queued after the batch was built stay for the next
        // batch.
        change { next ->
            val observations = next.getJSONObject("observations")
            val old = observations.getJSONArray("items")
            val kept = JSONArray()
            for (index in 0 until old.length()) {
                val item = old.getJSONObject(index)
                if (item.getString("event_id") !in expected) kept.put(item)
            }
            observations.put("items", kept)
            observations.remove("flight")
        }
    }

    @Synchronized
    fun transfer(exam: String, code: String?): JSONObject {
        require(exam.matches(Regex("[1-9][0-9]{0,19}")) && receipt() == null)
        // A code, when given, must be non-empty and already in normalized form.
        require(code == null || (normalizeTransferCode(code) == code && code.isNotEmpty()))
        if (examId() == null) {
            // Claiming an empty journal for an exam needs a code and no grant, start, pending
            // answers, answer flight, submit or transfer; the exam is stored before the request is
            // built.
            if (code == null || grant() != null || pendingStartKey() != null ||
                pendingCount() != 0 || hasFlight() || hasSubmit() || hasTransfer()
            ) throw IllegalStateException("Check failed.")
            change { it.put("exam", exam) }
        }
        require(exam == examId())
        // A new request with a fresh key is made when none is stored or the given code differs; a
        // null code returns a stored transfer unchanged, and with none stored it fails
        // requireNotNull.
        if (!hasTransfer() || code?.let {
                JSONObject(root.getJSONObject("transfer").getString("body"))
                    .getString("transfer_code") != it
            } == true
        ) {
            requireNotNull(code)
            change {
                it.put("transfer", JSONObject()
                    .put("key", UUID.randomUUID().toString())
                    .put("body", JSONObject()
                        .put("client_instance_id", it.getString("client"))
                        .put("transfer_code", code)
                        .toString()))
            }
        }
        return JSONObject(root.getJSONObject("transfer").toString())
    }

    @Synchronized
    fun acceptTransfer(result: JSONObject) {
        // Accepts a transfer grant: epoch at least 2, a parseable deadline, an integer revision in
        // 1..2^53-1, and both flags true. The casts throw ClassCastException when these fields are
        // not strings.
        check(hasTransfer() && receipt() == null)
        require(result["exam_id"] == examId())
        require(result["writer_epoch"] is Int || result["writer_epoch"] is Long)
        val access = ContentGrant(
            result["attempt_id"] as String,
            result["writer_token"] as String,
            result.getLong("writer_epoch").toString(),
            result["snapshot_version"] as String
        )
        require(access.epoch.toLong() >= 2)
        Instant.parse(result.getString("deadline_at"))
        require((result["revision"] is Int || result["revision"] is Long) &&
            result.getLong("revision") in 1..<9_007_199_254_740_992L)
        require(result["reconciliation_required"] == true &&
            result["discard_previous_epoch_outbox"] == true)
        // A grant already held must keep its attempt and snapshot while the epoch and revision
        // rise and the writer token changes: from epoch 3 revision 12, epoch 4 with revision 13
        // passes, while epoch 3 fails.
        grant()?.let { current ->
            require(access.attemptId == current.attemptId &&
                access.snapshot == current.snapshot &&
                access.epoch.toLong() > current.epoch.toLong() &&
                access.writer != current.writer &&
                result.getLong("revision") > revision())
        }
        change {
            // Must run before pending is reset; grant() still reads root, so the evidence is
            // tagged with the previous grant's attempt and epoch.
            if (grant() != null) preserveEvidence(it)
            // Aligns photo_epoch with the new grant, empties pending and sets the reconciliation
            // flag that blocks edit, batch and submission until reconciled clears it.
            it.put("grant", JSONObject(result.toString()))
                .put("photo_epoch", access.epoch)
                .put("revision", result.getLong("revision"))
                .put("pending", JSONObject())
                .put("recovery_reconcile", true)
            it.remove("guard")
            it.remove("guard_process")
            it.remove("transfer")
            it.remove("recovery")
            it.remove("flight")
            it.remove("submit")
            it.remove("start")
        }
    }

    @Synchronized
    fun needsReconciliation(): Boolean = root.optBoolean("recovery_reconcile", false)
    @Synchronized
    fun photoEpoch(): String? = root.optString("photo_epoch")
        .takeIf { it.isNotEmpty() && it == grant()?.epoch }

    fun scopePhotosAfterAuthorizedChange(oldEpoch: String): Boolean =
        synchronized(this) {
            val current = grant() ?: return false
            // oldEpoch 3 with current epoch 4 returns true, and 4 with 4 returns false; the grant
            // must also allow discarding the previous outbox.
            if (!oldEpoch.matches(Regex("[1-9][0-9]{0,9}")) ||
                oldEpoch.toLong() >= current.epoch.toLong() ||
                !root.getJSONObject("grant")
                    .optBoolean("discard_previous_epoch_outbox")
            ) return false
            change { it.put("photo_epoch", current.epoch) }
            true
        }

    @Synchronized
    fun archivedAnswerCount(): Int {
        // Counts evidence only when it belongs to the current attempt id, from any epoch.
        val evidence = root.optJSONObject("recovery_evidence")
            ?.takeIf { it.optString("attempt_id") == grant()?.attemptId }
        val pending = evidence?.optJSONObject("pending") ?: return 0
        return pending.length()
    }

    @Synchronized
    fun archivedAnswers(): Map<String, AnswerDraft> {
        // A null answer_text becomes an empty string; evidence from another attempt gives an empty
        // map.
        val evidence = root.optJSONObject("recovery_evidence")
            ?.takeIf { it.optString("attempt_id") == grant()?.attemptId }
        val pending = evidence?.optJSONObject("pending") ?: return emptyMap()
        return pending.keys().asSequence().associate { key ->
            val value = pending.getJSONObject(key)
            val array = value.getJSONArray("selected_option_ids")
            key to AnswerDraft(
                (0 until array.length()).map(array::getString).toSet(),
                if (value.isNull("answer_text")) "" else value.getString("answer_text"),
                value.getBoolean("is_doubtful")
            )
        }
    }

    // Evidence from another attempt is discarded, and for the same question the newer pending
    // patch overwrites the saved one. It uses root's grant, so the caller must still hold one.
    private fun preserveEvidence(next: JSONObject) {
        val pending = next.getJSONObject("pending")
        if (pending.length() == 0) return
        val old = next.optJSONObject("recovery_evidence")
            ?.takeIf { it.optString("attempt_id") == grant()!!.attemptId }
            ?.optJSONObject("pending")
        val merged = old?.let { JSONObject(it.toString()) } ?: JSONObject()
        pending.keys().forEach { key -> merged.put(key, JSONObject(pending.getJSONObject(key).toString())) }
        next.put("recovery_evidence", JSONObject()
            .put("attempt_id", grant()!!.attemptId)
            .put("epoch", grant()!!.epoch)
            .put("saved_at", Instant.now().toString())
            .put("pending", merged))
    }

    @Synchronized
    fun recovery(): JSONObject {
        check(receipt() == null && !hasTransfer())
        val access = requireNotNull(grant())
        // Built once with the current epoch and writer token; later calls return the stored copy,
        // so the key is reused.
        if (!hasRecovery()) change {
            it.put("recovery", JSONObject()
                .put("key", UUID.randomUUID().toString())
                .put("epoch", access.epoch)
                .put("body", JSONObject()
                    .put("client_instance_id", it.getString("client"))
                    .put("writer_token", access.writer)
                    .toString()))
        }
        return JSONObject(root.getJSONObject("recovery").toString())
    }

    @Synchronized
    fun acceptRecovery(result: JSONObject) {
        check(hasRecovery() && !hasTransfer() && receipt() == null)
        val access = requireNotNull(grant())
        require(result["writer_epoch"] is Int || result["writer_epoch"] is Long)
        val next = ContentGrant(
            result["attempt_id"] as String, result["writer_token"] as String,
            result.getLong("writer_epoch").toString(), result["snapshot_version"] as String
        )
        // Only the next epoch of the same attempt and snapshot, with a new writer token, passes:
        // from epoch 4 revision 10, the reply needs epoch 5 and a revision of 11 or more.
        require(next.attemptId == access.attemptId &&
            next.snapshot == access.snapshot &&
            next.epoch.toLong() == access.epoch.toLong() + 1 &&
            next.writer != access.writer)
        require(result["reconciliation_required"] == true &&
            result["discard_previous_epoch_outbox"] == true)
        require((result["revision"] is Int || result["revision"] is Long) &&
            revision() + 1 <= result.getLong("revision") &&
            result.getLong("revision") < 9_007_199_254_740_992L)
        Instant.parse(result.getString("deadline_at"))
        // Unsent patches become evidence before pending is emptied, and reconciliation is required
        // again.
        change {
            preserveEvidence(it)
            it.put("grant", JSONObject(result.toString()))
                .put("photo_epoch", next.epoch)
                .put("revision", result.getLong("revision"))
                .put("pending", JSONObject())
            it.remove("guard")
            it.remove("guard_process")
            it.remove("flight")
            it.remove("submit")
            it.remove("recovery")
            it.put("recovery_reconcile", true)
        }
    }

    @Synchronized
    fun start(exam: String, token: String?): JSONObject {
        // token.length counts UTF-16 units, so the 64 limit is in chars, not code points.
        require(exam.matches(Regex("[1-9][0-9]{0,19}")) &&
            (token == null || token.length <= 64))
        // Switching exam is refused while the old attempt has no receipt; with a receipt the old
        // attempt is archived as completed, which clears exam, grant and pending before the new
        // start.
        if (examId() != null && examId() != exam) {
            if (receipt() == null) throw ApiFailure("ACTIVE_ATTEMPT_EXISTS")
            val old = requireNotNull(grant())
            archiveUnavailable(
                old,
                "completed",
                JSONObject(requireNotNull(receipt()))
            )
        }
        // A stored start request is returned unchanged, keeping its key and its original token.
        val open = !root.has("start")
        if (open) change {
            val body = JSONObject().put("client_instance_id", it.getString("client"))
            if (token != null) body.put("exam_token", token)
            it.put("exam", exam).put("start", JSONObject()
                .put("key", UUID.randomUUID().toString())
                .put("body", body.toString()))
        }
        return JSONObject(root.getJSONObject("start").toString())
    }

    @Synchronized
    fun acceptStart(result: JSONObject) {
        check(!hasTransfer())
        require(result["writer_epoch"] is Int || result["writer_epoch"] is Long)
        // The ContentGrant is not kept; building it makes the casts fail on wrongly typed fields.
        ContentGrant(
            result["attempt_id"] as String,
            result["writer_token"] as String,
            (result["writer_epoch"] as Number).toLong().toString(),
            result["snapshot_version"] as String
        )
        // exam_id must equal the stored exam as the same type, so a numeric exam_id does not match
        // the stored string.
        require(result["exam_id"] == examId())
        Instant.parse(result.getString("deadline_at"))
        // A start may begin at revision 0, while transfer and recovery replies need at least 1.
        require((result["revision"] is Int || result["revision"] is Long) &&
            result.getLong("revision") in 0..<9_007_199_254_740_992L)
        change {
            it.put("grant", JSONObject(result.toString()))
                .put("revision", result.getLong("revision"))
            it.remove("start")
        }
    }

    @Synchronized
    fun rejectedStart() {
        // Drops a start the server refused; this is only allowed before any grant exists.
        check(grant() == null)
        change {
            it.remove("start")
            it.remove("exam")
        }
    }

    @Synchronized
    fun pendingStartKey(): String? = root.optJSONObject("start")?.getString("key")
    @Synchronized
    fun archivePendingStart(expectedKey: String, reason: String) {
        require(reason in setOf("completed", "closed", "deleted", "missing_confirmed"))
        // Closes a start that will never yield a grant: only for the exact pending key with no
        // answers, answer flight, submit or transfer, leaving a line in request history.
        check(grant() == null && pendingStartKey() == expectedKey &&
            pendingCount() == 0 && !hasFlight() && !hasSubmit() && !hasTransfer())
        change {
            rememberResolvedRequest(it, "${examId()}:start:$expectedKey", reason)
            it.remove("start")
            it.remove("exam")
        }
    }

    @Synchronized
    fun archivePendingTransfer(expectedKey: String, reason: String) {
        require(reason in setOf("completed", "closed", "deleted", "missing_confirmed"))
        // It also drops any start and the last failure diagnostic.
        check(grant() == null && pendingTransferKey() == expectedKey &&
            pendingCount() == 0 && !hasFlight() && !hasSubmit())
        change {
            rememberResolvedRequest(it, "${examId()}:transfer:$expectedKey", reason)
            listOf("transfer", "exam", "start", "last_failure").forEach(it::remove)
        }
    }

    @Synchronized
    fun edit(id: String, draft: AnswerDraft, essay: Boolean) {
        // Only while writable: a grant and no guard, receipt, submit, recovery, transfer or
        // pending reconciliation.
        check(!hasGuard() && grant() != null && receipt() == null && !hasSubmit() &&
            !hasRecovery() && !hasTransfer() && !needsReconciliation())
        require(id.matches(Regex("[1-9][0-9]{0,19}")) &&
            draft.text.codePointCount(0, draft.text.length) <= 10_000 &&
            draft.selected.size <= 50)
        // Each edit gets a fresh patch_id and replaces any pending patch for the same question,
        // even one already in flight; acknowledge later removes the entry only if its patch_id
        // still matches the one sent.
        val patch = JSONObject()
            .put("patch_id", UUID.randomUUID().toString())
            .put("question_id", id)
            .put("selected_option_ids", JSONArray(draft.selected.sorted()))
            .put("answer_text", if (essay) draft.text else JSONObject.NULL)
            .put("is_doubtful", draft.doubtful)
        change { it.getJSONObject("pending").put(id, patch) }
    }

    @Synchronized
    fun overlay(): Map<String, AnswerDraft> {
        // Unsent drafts keyed by question id, in the same shape that archivedAnswers produces.
        val values = root.getJSONObject("pending")
        return values.keys().asSequence().associateWith { id ->
            val item = values.getJSONObject(id)
            val array = item.getJSONArray("selected_option_ids")
            AnswerDraft(
                (0 until array.length()).map(array::getString).toSet(),
                if (item.isNull("answer_text")) "" else item.getString("answer_text"),
                item.getBoolean("is_doubtful")
            )
        }
    }

    @Synchronized
    fun batch(): JSONObject? {
        check(!hasGuard() && !hasRecovery() && !hasTransfer() &&
            !needsReconciliation() && receipt() == null)
        // A stored answer flight is returned as is, so a retry reuses its key and body.
        root.optJSONObject("flight")?.let { return JSONObject(it.toString()) }
        val values = root.getJSONObject("pending")
        if (values.length() == 0) return null
        val patches = JSONArray()
        val access = requireNotNull(grant())
        val envelope = JSONObject()
            .put("writer_token", access.writer)
            .put("base_revision", revision())
            .put("patches", patches)
        // Patches are added in key order until the body size or count limit is reached.
        for (key in values.keys().asSequence().sorted()) {
            // Keys sort as strings, so question 10 goes before 9. The envelope holds this same
            // patches array, so each toString measures the body with the new patch, and a patch
            // that pushes it past 250000 bytes is taken back out.
            patches.put(values.getJSONObject(key))
            if (envelope.toString().toByteArray(Charsets.UTF_8).size > 250_000) {
                patches.remove(patches.length() - 1)
                break
            }
            if (patches.length() == 20) break
        }
        // A single patch larger than the limit leaves the batch empty and fails here, so it cannot
        // be sent.
        check(patches.length() > 0)
        change {
            it.put("flight", JSONObject()
                .put("key", UUID.randomUUID().toString())
                .put("body", envelope.toString()))
        }
        return JSONObject(root.getJSONObject("flight").toString())
    }

    @Synchronized
    fun acknowledge(result: JSONObject) {
        // Needs an answer flight; the reply must be for the current attempt, advance the revision
        // by exactly one from the batch's base, and list the sent patch ids in order.
        val flight = root.getJSONObject("flight")
        val body = JSONObject(flight.getString("body"))
        val patches = body.getJSONArray("patches")
        val sent = (0 until patches.length()).map {
            patches.getJSONObject(it).getString("patch_id")
        }
        val accepted = result.getJSONArray("accepted_patch_ids")
            .let { array -> (0 until array.length()).map(array::getString) }
        require(result.getString("attempt_id") == grant()!!.attemptId &&
            result.getLong("revision") == body.getLong("base_revision") + 1 &&
            sent == accepted)
        require(result["revision"] is Int || result["revision"] is Long)
        change { next ->
            val values = next.getJSONObject("pending")
            for (index in 0 until patches.length()) {
                val patch = patches.getJSONObject(index)
                val id = patch.getString("question_id")
                // Skips questions edited again after the batch was built, so their newer patch
                // stays pending.
                if (values.optJSONObject(id)?.getString("patch_id") == patch.getString("patch_id")) {
                    values.remove(id)
                }
            }
            next.put("revision", result.getLong("revision"))
            next.remove("flight")
        }
    }

    @Synchronized
    fun acknowledgePhoto(base: Long, next: Long) {
        // Records a revision bump made outside answer batches. With base 7 and next 8: revision 8
        // is a repeat and is ignored, 7 moves to 8, and anything else is REVISION_CONFLICT.
        check(!hasFlight() && !hasRecovery() && !hasTransfer() && receipt() == null)
        require(next == base + 1)
        if (revision() == next) return
        if (revision() != base) throw ApiFailure("REVISION_CONFLICT")
        change { it.put("revision", next) }
    }

    @Synchronized
    fun reconciled(status: AttemptStatus) {
        val access = requireNotNull(grant())
        // A status for another attempt, epoch or snapshot is WRITER_CONFLICT; with unsent answers
        // the revisions must already agree, otherwise REVISION_CONFLICT, and then the server
        // revision is adopted.
        if (status.id != access.attemptId || status.epoch.toString() != access.epoch ||
            status.snapshot != access.snapshot
        ) throw ApiFailure("WRITER_CONFLICT")
        if ((hasFlight() || pendingCount() > 0) && status.revision != revision()) {
            throw ApiFailure("REVISION_CONFLICT")
        }
        check(!hasRecovery() && !hasTransfer())
        change {
            it.put("revision", status.revision)
            it.remove("recovery_reconcile")
        }
    }

    @Synchronized
    fun submission(): JSONObject {
        // Submission needs every answer acknowledged; the submit request is built once with the
        // current base revision and then reused.
        check(!hasGuard() && !hasFlight() && pendingCount() == 0 && !hasRecovery() &&
            !hasTransfer() && !needsReconciliation() && receipt() == null)
        if (!hasSubmit()) change {
            val access = grant()!!
            it.put("submit", JSONObject()
                .put("key", UUID.randomUUID().toString())
                .put("body", JSONObject()
                    .put("writer_token", access.writer)
                    .put("base_revision", revision())
                    .put("confirmed", true)
                    .toString()))
        }
        return JSONObject(root.getJSONObject("submit").toString())
    }

    @Synchronized
    fun acceptReceipt(value: JSONObject) {
        // The submit request stays stored. Once a receipt exists, edit, batch, submission,
        // observations, transfer and recovery are all refused.
        require(value.getString("attempt_id") == grant()!!.attemptId &&
            value.getString("receipt_id").matches(Regex("[a-f0-9-]{36}")))
        change {
            it.put("receipt", JSONObject(value.toString()))
            it.remove("guard")
            it.remove("guard_process")
        }
    }

    @Synchronized
    fun finalEvidence(): Map<String, AnswerDraft> =
        archivedAnswers() + if (receipt() != null) overlay() else emptyMap()

    @Synchronized
    fun failureDiagnostic(code: String, reference: String?) {
        // Keeps only the latest failure; a reference that is not 36 hex-and-hyphen characters is
        // saved as JSON null.
        require(code.matches(Regex("[A-Z_]{1,64}")))
        change {
            it.put("last_failure", JSONObject()
                .put("code", code)
                .put("reference", reference?.takeIf { value ->
                    value.matches(Regex("[a-f0-9-]{36}"))
                } ?: JSONObject.NULL)
                .put("recorded_at", Instant.now().toString()))
        }
    }

    // Prints none of the journal's content.
    override fun toString() = "AttemptJournal(redacted)"
}
