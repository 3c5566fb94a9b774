/*
 * Installs a downloaded APK as an update of this same package through a PackageInstaller session
 * and tracks the outcome. start saves the session id, a random token and the target version code
 * in private preferences. It then copies the APK into the session and commits it with a broadcast
 * PendingIntent whose data URI carries the token. receive accepts only a broadcast that matches
 * the stored token and session, saves the status and publishes it on results. previous reports the
 * saved status only while the recorded version is newer than the installed one.
 */
package sch.smkwaskita.updates

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

object UpdateInstaller {
    /**
     * Preference file shared by start, receive and previous.
     */
    const val PREFS = "school-app-install-v1"
    /**
     * start resets it to null, and receive sets it once a matching status has been saved.
     */
    val results = MutableStateFlow<InstallResult?>(null)

    /**
     * The action is scoped to the package, so receive rejects broadcasts that carry any other
     * action.
     */
    private fun action(context: Context) = "${context.packageName}.UPDATE_INSTALL_RESULT"

    fun start(
        context: Context,
        apk: File,
        versionCode: Long,
        allowed: () -> Boolean = { true },
    ) {
        // allowed is checked here and again just before commit, so a guard that turns false during
        // the copy still stops the install.
        if (!allowed()) throw UpdateFailure(
            UpdateIssue(
                "INSTALL-PROTECTED",
                "Pembaruan ditunda selama ujian",
                "Selesaikan pengerjaan ujian sebelum memasang pembaruan.",
            ),
        )
        val installer = context.packageManager.packageInstaller
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Drop a session left over from an earlier attempt.
        preferences.getInt("session", -1).takeIf { it >= 0 }
            ?.let { runCatching { installer.abandonSession(it) } }
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(context.packageName)
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
            }
        val sessionId = installer.createSession(params)
        // Random token ties the result broadcast to this session.
        val token = UUID.randomUUID().toString()
        // Any exception before commit leaves this false, so the finally block abandons the session
        // and clears its keys.
        var committed = false
        try {
            // Saving before the copy lets a later broadcast be matched. check throws if the
            // synchronous write fails. Removing status stops previous from reporting an older
            // outcome.
            check(
                preferences.edit()
                    .putInt("session", sessionId)
                    .putString("token", token)
                    .putLong("version", versionCode)
                    .remove("status")
                    .commit(),
            )
            results.value = null
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { destination ->
                    apk.inputStream().use { it.copyTo(destination) }
                    session.fsync(destination)
                }
                val intent = Intent(context, UpdateInstallReceiver::class.java)
                    .setAction(action(context))
                    .setData(Uri.parse("waskita-update://${context.packageName}/$token"))
                // Using sessionId as the request code keeps each session's PendingIntent distinct.
                // FLAG_MUTABLE on S and later lets the installer add its status extras.
                val pending = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE
                    else 0,
                )
                if (!allowed()) throw UpdateFailure(
                    UpdateIssue(
                        "INSTALL-PROTECTED",
                        "Pembaruan ditunda selama ujian",
                        "Selesaikan pengerjaan ujian sebelum memasang pembaruan.",
                    ),
                )
                session.commit(pending.intentSender)
                committed = true
            }
        } finally {
            if (!committed) {
                runCatching { installer.abandonSession(sessionId) }
                preferences.edit().remove("session").remove("token").apply()
            }
        }
    }

    fun receive(context: Context, intent: Intent) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Without a stored token no install is pending, so the broadcast is ignored.
        val token = preferences.getString("token", null) ?: return
        val uri = intent.data
        // The defaults -1 and -2 differ, so a missing extra never matches a missing stored
        // session. A broadcast for session 7 while 8 is stored returns here.
        if (uri == null || intent.action != action(context) ||
            uri.scheme != "waskita-update" || uri.host != context.packageName ||
            uri.path != "/$token" ||
            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) !=
            preferences.getInt("session", -2)
        ) return
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            Int.MIN_VALUE,
        )
        if (status == Int.MIN_VALUE) return
        val confirm = if (status ==
            PackageInstaller.STATUS_PENDING_USER_ACTION
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            }
        } else {
            null
        }
        val editor = preferences.edit().putInt("status", status)
        // The keys are kept while confirmation is pending, so the final broadcast for the same
        // session still passes the checks.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            editor.remove("session").remove("token")
        }
        // Results are published only after the status is persisted.
        if (!editor.commit()) return
        results.value = InstallResult(token, status, confirm)
    }

    fun previous(context: Context, installedCode: Long): Int? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With stored version 42 and installed 41, the saved status is returned. Once 42 is
        // installed, the result is null.
        return if (preferences.getLong("version", 0) > installedCode &&
            preferences.contains("status")
        ) {
            preferences.getInt("status", -100)
        } else {
            null
        }
    }
}
