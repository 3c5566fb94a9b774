/*
 * Finishes a save the server has already accepted. It runs clearLocal, then refresh. If clearLocal
 * fails, refresh is skipped. The first failure returns the receipt with a note added that tells
 * the user not to resend. Cancellation is always rethrown.
 */
package sch.smkwaskita.updates

import java.util.concurrent.CancellationException

suspend fun finishConfirmedSave(
    receipt: String,
    clearLocal: suspend () -> Unit,
    refresh: suspend () -> Unit,
): String {
    try {
        clearLocal()
    } catch (failure: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled coroutine stops
        // instead of reporting a save note.
        throw failure
    } catch (ignored: Exception) {
        return "$receipt\nSalinan draft di perangkat belum dapat diperbarui. Periksa bukti pengiriman; data sudah diterima server."
    }
    try {
        refresh()
    } catch (failure: CancellationException) {
        throw failure
    } catch (ignored: Exception) {
        return "$receipt\nHalaman belum dapat diperbarui. Muat ulang halaman; tidak perlu mengirim ulang."
    }
    return receipt
}
