/*
 * Reloads an attempt: a transfer code takes precedence, then recovery unlock, otherwise the
 * selected exam is reopened, which must be non-null.
 */
package sch.smkwaskita.cbt

internal suspend fun reloadResult(transferCode: String?, engine: ExamEngine, model: ExamRoomModel, recover: Boolean): Pair<AttemptStatus, List<NativeQuestion>> {
    return when {
        transferCode != null -> engine.transfer(requireNotNull(model.selected).id, transferCode)
        recover -> engine.recoverUnlock()
        else -> engine.open(requireNotNull(model.selected).id, null, model.selected?.status == "in_progress")
    }
}
