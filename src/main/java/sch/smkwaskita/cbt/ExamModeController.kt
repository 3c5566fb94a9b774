/*
 * Coordinates screen pinning and fullscreen for an exam session through an ExamModePlatform, and
 * publishes the pinning status, a requesting flag and a notice for the user as a StateFlow.
 * request stores a callback, records ownership and asks the platform to pin. refresh later runs
 * that callback once pinning is active and the platform is ready, or cancels on timeout. screen
 * switches fullscreen on or off and releases any pinning this controller owns once work no longer
 * needs protecting.
 */
package sch.smkwaskita.cbt

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ExamModeController(
    private val platform: ExamModePlatform,
    private val elapsed: () -> Long = SystemClock::elapsedRealtime,
    owned: Boolean = false,
) {
    private val mutable = MutableStateFlow(ExamModeState())
    val state: StateFlow<ExamModeState> = mutable.asStateFlow()
    /**
     * Callback waiting for pinning; while non-null, new requests are ignored and release is held
     * back.
     */
    private var pending: (() -> Unit)? = null
    private var requestedAt = 0L
    /**
     * Set when the platform reports not ready during a pending request, which shortens the give-up
     * time to 500 ms.
     */
    private var sawSystemDialog = false
    private var full = false
    var ownsPinning = owned
        private set

    fun refresh() {
        // Platform failures read as Unknown, which is inactive, so a pending action keeps waiting.
        val status = try { platform.pinning() } catch (e: RuntimeException) { ExamPinning.Unknown }
        mutable.value = mutable.value.copy(pinning = status)
        pending?.let { action ->
            val ready = platform.ready()
            if (!ready) sawSystemDialog = true
            if (status.active && ready) {
                pending = null
                mutable.value = mutable.value.copy(requesting = false, notice = null)
                action()
            // Give up shortly after the system dialog was left without pinning, or after a minute.
            } else if (ready && ((sawSystemDialog && elapsed() - requestedAt >= 500L) || elapsed() - requestedAt >= 60_000L)) cancel("Penyematan belum aktif. Tekan Mulai ujian lagi dan setujui permintaan Sematkan dari Android. Jika tidak tersedia, hubungi pengawas.")
        }
    }

    fun request(onReady: () -> Unit) {
        // A second request while one is pending is dropped, so the first callback is the one kept.
        if (pending != null) return
        refresh()
        if (!platform.ready()) {
            mutable.value = mutable.value.copy(notice =
                "Kembali ke CBT, buka kunci layar, dan tutup split screen sebelum mengaktifkan mode ujian.")
            return
        }
        // If pinning is already Pinned or Managed, onReady runs at once without asking the
        // platform again.
        if (mutable.value.pinning.active) { mutable.value = mutable.value.copy(notice = null); onReady(); return }
        pending = onReady; requestedAt = elapsed(); sawSystemDialog = false
        mutable.value = mutable.value.copy(requesting = true, notice = null)
        // Ownership is recorded before pinning is requested, so a later screen call can release
        // it.
        try { platform.rememberOwnership(true); ownsPinning = true; platform.requestPinning() }
        catch (e: RuntimeException) { cancel(PERMISSION_FAILURE) }
        // Checks again straight away, so pinning that is already active runs the callback now.
        refresh()
    }
    fun cancel(notice: String? = null) { pending = null; mutable.value = mutable.value.copy(requesting = false, notice = notice) }
    fun screen(preparing: Boolean, protectingWork: Boolean, supervisedPause: Boolean = false) {
        // Example: preparing=false, protectingWork=true, supervisedPause=true gives false, so a
        // supervised pause leaves fullscreen.
        val next = !supervisedPause && (preparing || protectingWork || pending != null)
        // The platform is called only when the flag changes.
        if (full != next) { full = next; platform.fullscreen(next) }
        if ((!protectingWork || supervisedPause) && pending == null && ownsPinning) release()
    }
    /**
     * Sends the last applied fullscreen flag again without changing it.
     */
    fun reapplyFullscreen() = platform.fullscreen(full)

    private fun release() {
        try { platform.releasePinning(); refresh()
            // Ownership is cleared only once the platform reports None, so a later release can try
            // again.
            if (mutable.value.pinning == ExamPinning.None) { platform.rememberOwnership(false); ownsPinning = false } }
        catch (e: RuntimeException) { mutable.value = mutable.value.copy(notice =
                "Mode penyematan belum dapat dilepas. Minta pengawas membantu menggunakan cara pelepasan Android pada HP ini.") }
    }
    private companion object {
        const val PERMISSION_FAILURE =
            "Penyematan aplikasi belum dapat diaktifkan pada perangkat ini. Hubungi pengawas. Langkah ini tidak mengirim permintaan mulai ujian ke server."
    }
}
