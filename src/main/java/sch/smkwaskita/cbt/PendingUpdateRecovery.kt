/*
 * Finds encrypted attempt journals in the no-backup directory that still hold unsubmitted work.
 * Owner ids come from file names; each owner's journal is read through EncryptedAttemptStore and
 * judged by needsUpdateRecovery or by its photo-epoch stores, and any failure only sets the
 * unreadable flag.
 */
@file:JvmName("UpdateRecoveryKt")

package sch.smkwaskita.cbt

import android.content.Context
import org.json.JSONObject
import sch.smkwaskita.environment.SchoolEnvironment

fun pendingUpdateRecovery(context: Context, environment: SchoolEnvironment = SchoolEnvironment.current(context)): UpdateRecovery {
    val names = environment.directory(context.noBackupFilesDir).list() ?: return UpdateRecovery(unreadable = true)
    // Both attempt-42-v1.bin and attempt-42-v1.bin.bak give owner 42, which is then read once.
    val owners = Regex("attempt-([1-9][0-9]{0,19})-v1\\.bin(?:\\.bak)?" ).let { r -> names.mapNotNull { r.matchEntire(it)?.groupValues?.get(1) }.toSet() }
    val exams = mutableSetOf<Pair<String, String>>(); var unreadable = false
    owners.forEach { owner ->
        try {
            val journal = EncryptedAttemptStore(context, owner, environment = environment).read()?.let(::JSONObject) ?: return@forEach
            // A failed check throws, so this owner counts as unreadable while the other owners are
            // still scanned.
            require(journal.getString("owner") == owner && journal.getInt("v") == 1)
            val attempt = journal.optJSONObject("grant")?.optString("attempt_id")?.takeIf(String::isNotBlank)
            val answerRecovery = attempt != null && EncryptedAttemptStore.photoEpochs(context, owner, attempt, environment).any { epoch -> EncryptedAttemptStore(context, owner, attempt, environment, epoch).read()?.let(::JSONObject)?.has("body") == true }
            if (needsUpdateRecovery(journal) || answerRecovery) exams += owner to journal.getString("exam").also { require(Regex("[1-9][0-9]{0,19}").matches(it)) }
        } catch (e: Exception) { unreadable = true }
    }
    return UpdateRecovery(exams, unreadable)
}

/**
 * A pending object counts only when non-empty, and a receipt overrides every other key.
 */
fun needsUpdateRecovery(journal: JSONObject) =
    !journal.has("receipt") && (journal.has("grant") || journal.has("start") || journal.has("transfer") || journal.optJSONObject("pending")?.length()?.let { it > 0 } == true || journal.has("submit"))
