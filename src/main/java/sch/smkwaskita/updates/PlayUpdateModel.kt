/*
 * Decides whether the installed app must be updated by combining Google Play's update info with,
 * for two specific packages, a JSON policy fetched over HTTPS. The result is exposed as a state
 * flow. check starts both lookups plus an 18-second timeout, and each path hands its partial
 * results to finish, which publishes only once both halves are done or the timeout forces it. A
 * generation counter shared by all callbacks makes results from an older or already finished check
 * drop out. The last required code is kept in shared preferences, so a pending requirement
 * survives restarts.
 */
package sch.smkwaskita.updates

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PlayUpdateModel(
    application: Application,
    private val manager: AppUpdateManager
) : AndroidViewModel(application) {
    constructor(application: Application) : this(application, AppUpdateManagerFactory.create(application))

    private val schoolStoreApp = application.packageName in setOf("sch.smkwaskita.cbt", "sch.smkwaskita.siswa")
    /**
     * Other packages take part only when their manifest metadata marks the play distribution; any
     * lookup failure counts as disabled.
     */
    private val enabled = schoolStoreApp || runCatching {
        application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("waskita.distribution") == "play"
    }.getOrDefault(false)
    /**
     * API 28 and later expose the full long version code; older releases only have the int field.
     */
    internal val installedCode = application.packageManager.getPackageInfo(application.packageName, 0).let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
    }
    private val preferences = application.getSharedPreferences("school-play-updates-v1", Context.MODE_PRIVATE)
    /**
     * A stored requirement counts only while it is above the installed code, so after updating to
     * 107 a stored 107 becomes 0 and no longer blocks.
     */
    private val knownCode = if (enabled) {
        preferences.getInt("required_version", 0).takeIf { it.toLong() > installedCode } ?: 0
    } else {
        0
    }
    private val mutable = MutableStateFlow(PlayUpdateState(required = knownCode > 0, requiredCode = knownCode))
    val state = mutable.asStateFlow()
    /**
     * Starts true, so check and openStore do nothing until protect(false) is called.
     */
    private var protectedWork = true
    /**
     * Bumped by each check and each finish; callbacks compare their captured request with it and
     * ignore themselves on a mismatch.
     */
    private var generation = 0
    private var lastCheck = 0L
    private var timeout: Job? = null
    private var policyJob: Job? = null
    private var cleared = false
    fun protect(value: Boolean) { protectedWork = value }
    fun check(manual: Boolean = false) {
        if (!enabled || protectedWork || mutable.value.checking) return
        val now = SystemClock.elapsedRealtime()
        // Automatic checks run at most once per 30 seconds: with the last check at 100000 ms and
        // now 120000 ms, the gap of 20000 returns early. A manual check skips this.
        if (!manual && lastCheck != 0L && now - lastCheck < 30_000) return
        lastCheck = now
        val request = ++generation
        mutable.value = mutable.value.copy(checking = true, message = null)
        // Cancelling the older timeout and policy job keeps them from acting on the new request's
        // state.
        timeout?.cancel(); policyJob?.cancel()
        var playFinished = false
        // Apps without the policy lookup start with it already finished, so finish waits only for
        // Play.
        var policyFinished = !schoolStoreApp
        var playCode = 0
        var policyCode = 0
        var confirmed = false
        timeout = viewModelScope.launch {
            delay(18_000)
            // force publishes whatever arrived in time; with nothing confirmed and no code, this
            // ends in failed.
            finish(request, playFinished, policyFinished, playCode, policyCode, confirmed, manual, force = true)
        }
        manager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (cleared || request != generation) return@addOnSuccessListener
                playFinished = true
                confirmed = true
                // Only a Play version above the installed one is recorded, while confirmed still
                // marks any successful answer.
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.availableVersionCode().toLong() > installedCode) {
                    playCode = info.availableVersionCode()
                }
                finish(request, playFinished, policyFinished, playCode, policyCode, confirmed, manual)
            }
            .addOnFailureListener {
                // A Play failure finishes its half without confirming, so a successful policy
                // lookup can still decide the result.
                if (cleared || request != generation) return@addOnFailureListener
                playFinished = true
                finish(request, playFinished, policyFinished, playCode, policyCode, confirmed, manual)
            }
        if (schoolStoreApp) {
            policyJob = viewModelScope.launch {
                val result = runCatching {
                    withContext(Dispatchers.IO) {
                        val policyUrl = "https://school-updates.example/aplikasi/pembaruan-play.json?app=${getApplication<Application>().packageName.substringAfterLast('.')}"
                        // Redirect tidak diikuti dan isi respons dibatasi 8 KB.
                        val connection = URI(policyUrl).toURL().openConnection() as HttpURLConnection
                        try {
                            connection.instanceFollowRedirects = false
                            connection.connectTimeout = 7_000; connection.readTimeout = 7_000
                            connection.setRequestProperty("Accept", "application/json")
                            // A non-200 status, including an unfollowed redirect, throws and
                            // becomes a failed result.
                            require(connection.responseCode == HttpURLConnection.HTTP_OK)
                            val bytes = connection.inputStream.use { input ->
                                ByteArrayOutputStream().also { output ->
                                    val buffer = ByteArray(2048)
                                    while (true) {
                                        // Reading fails once the body would pass 8192 bytes: four
                                        // full 2048-byte chunks fill it exactly, and any further
                                        // byte fails.
                                        val read = input.read(buffer); if (read < 0) break; require(output.size() + read <= 8_192); output.write(buffer, 0, read)
                                    }
                                }.toByteArray()
                            }
                            val document = JSONObject(String(bytes, Charsets.UTF_8))
                            // The document must carry schema 1 and name this exact package,
                            // otherwise the result is a failure.
                            require(document.getInt("schema_version") == 1 && document.getString("package_name") == getApplication<Application>().packageName)
                            val version = document.getInt("version_code")
                            require(version in 0..2_100_000_000)
                            // A version that is not above the installed one, or not marked
                            // available, yields 0, meaning no requirement.
                            if (document.getBoolean("production_available") && version > installedCode) version else 0
                        } finally { connection.disconnect() }
                    }
                }
                // runCatching also catches cancellation, so it is rethrown here to let a cancelled
                // coroutine stop instead of reporting.
                val failure = result.exceptionOrNull(); if (failure is CancellationException) throw failure
                if (cleared || request != generation) return@launch
                policyFinished = true
                result.onSuccess {
                    policyCode = it
                    confirmed = true
                }
                finish(request, playFinished, policyFinished, playCode, policyCode, confirmed, manual)
            }
        }
    }
    private fun finish(request: Int, playFinished: Boolean, policyFinished: Boolean, playCode: Int, policyCode: Int, confirmed: Boolean, manual: Boolean, force: Boolean = false) {
        // Without force, both halves must have finished; the timeout's forced call skips that
        // wait.
        if (cleared || request != generation || !force && (!playFinished || !policyFinished)) return
        // Advancing the generation makes the remaining callbacks, including a late timeout, ignore
        // this request.
        generation += 1
        timeout?.cancel()
        // The higher code wins: Play 105 and policy 107 give 107, and with 106 installed the
        // update is required.
        val required = maxOf(playCode, policyCode)
        if (!confirmed && required == 0) return failed()
        // Zero or already-installed codes are also written, which clears an earlier stored
        // requirement.
        preferences.edit().putInt("required_version", required).apply()
        mutable.value = PlayUpdateState(
            checked = true,
            required = required > installedCode,
            requiredCode = required,
            message = "Belum ada pembaruan yang tersedia di Google Play.".takeIf { manual && required <= installedCode }
        )
    }
    /**
     * Keeps the previous required flag and code, only ending checking and setting an error
     * message.
     */
    private fun failed() {
        mutable.value = mutable.value.copy(
            checking = false,
            message = "Google Play belum dapat memeriksa pembaruan. Coba lagi atau buka Google Play."
        )
    }
    fun openStore(context: Context, foreground: () -> Boolean) {
        if (!enabled || protectedWork || !foreground()) return
        val url = "https://play.google.com/store/apps/details?id=${getApplication<Application>().packageName}"
        // NEW_TASK lets the start work from a non-activity context; a launch failure is reported
        // through the state message.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure {
                mutable.value = mutable.value.copy(message = "Halaman Google Play belum dapat dibuka. Periksa aplikasi Play Store dan koneksi, lalu coba lagi.")
            }
    }
    /**
     * Setting cleared first makes any Play listener that still fires return early.
     */
    override fun onCleared() { cleared = true; timeout?.cancel(); policyJob?.cancel(); super.onCleared() }
}
