/*
 * Drives the student sign-in and exam-list screen. It keeps one LoginState in a StateFlow and
 * either replaces it or copies it as each session check, login, list load, page load, detail load
 * and logout finishes. Network and storage work runs on Dispatchers.IO inside viewModelScope. The
 * state's busy flag acts as a guard, so a new load or login is refused while another is running.
 * Failures become Indonesian status text through message(). startupReady becomes true once the
 * first session check or load has ended, whether it succeeded or failed.
 */
package sch.smkwaskita.cbt

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import sch.smkwaskita.cbt.auth.AuthCoordinator
import sch.smkwaskita.cbt.auth.AuthFailure
import sch.smkwaskita.environment.ReviewerAccess
import sch.smkwaskita.environment.SchoolEnvironment

internal class LoginViewModel(application: Application) : AndroidViewModel(application) {
  private val auth = AuthCoordinator.get(application)
  private val api = StudentApi(auth)
  private val mutableState = MutableStateFlow(LoginState())
  val state: StateFlow<LoginState> = mutableState.asStateFlow()
  /**
   * Compose state kept apart from the flow. It is set in init when there is no saved session or
   * the check fails, and otherwise in read's finally block once the first refresh ends.
   */
  var startupReady by mutableStateOf(false)
    private set

  init {
    // Marking the state busy here makes read() and the login and logout methods return early until
    // the saved-session check has finished.
    mutableState.value = LoginState(busy = true)
    viewModelScope.launch {
      try {
        val saved = withContext(Dispatchers.IO) { auth.hasSavedSession() }
        mutableState.value = LoginState(connected = saved)
        // The state is reset first, which clears busy. This matters because read() returns at once
        // while busy is true, and refresh() would then do nothing.
        if (saved) refresh() else startupReady = true
      } catch (error: Exception) {
        mutableState.value = LoginState(status = message(error))
        startupReady = true
      }
    }
  }

  /**
   * Runs on the caller's thread, with no dispatcher switch and no busy check.
   */
  fun notificationCall(path: String, data: JSONObject?): JSONObject =
    api.notifications(path, data)

  fun entryFailed(message: String) {
    mutableState.value = mutableState.value.copy(entryMessage = message)
  }

  fun sessionExpired() {
    mutableState.value = LoginState(status = "Sesi masuk perlu diperbarui. Masuk dengan akun yang sama; jawaban di HP tetap disimpan. Setelah masuk, izin pemulihan dari pengawas mungkin diperlukan.")
  }

  /**
   * Builds a fresh state, so any selected exam and entry message are dropped.
   */
  fun refresh() = read {
    val student = api.me()
    val page = api.exams()
    LoginState(connected = true, student = student, exams = page.items, next = page.next)
  }

  fun more() {
    val current = mutableState.value
    // With no cursor, because the last page has been reached, the call does nothing.
    current.next?.let { cursor ->
      read {
        val page = api.exams(cursor)
        // distinctBy keeps the first copy of each id, so exams [a, b] plus a page [b, c] gives [a,
        // b, c]. The result is copied from the state captured before loading began.
        current.copy(busy = false, status = null, exams = (current.exams + page.items).distinctBy(Exam::id), next = page.next)
      }
    }
  }

  fun detail(id: String) {
    val current = mutableState.value
    // The entry message survives only when the same exam is reloaded. Opening a different exam
    // clears it.
    read { current.copy(busy = false, status = null, selected = api.detail(id), entryMessage = if (current.selected?.id == id) current.entryMessage else null) }
  }

  fun refreshVisible() {
    val current = mutableState.value
    if (!current.connected || current.busy) return
    // Reloads the open exam when one is selected, and otherwise reloads the whole list.
    current.selected?.let { selected -> detail(selected.id) } ?: refresh()
  }

  fun backToList() {
    if (!mutableState.value.busy) mutableState.value = mutableState.value.copy(status = null, entryMessage = null, selected = null)
  }

  /**
   * Runs operation off the main thread, and its returned state replaces the current one. Because
   * read() sets busy and clears status before launching, a second call made while one is running
   * is ignored.
   */
  private fun read(operation: () -> LoginState) {
    if (mutableState.value.busy) return
    mutableState.value = mutableState.value.copy(busy = true, status = null)
    viewModelScope.launch {
      try {
        mutableState.value = withContext(Dispatchers.IO) { operation() }
      } catch (error: Exception) {
        // A rejected session drops the connected flag so the login screen is shown again.
        val missing = error is ApiFailure && error.code == "LOGIN_REQUIRED" ||
          error is AuthFailure && error.reason == AuthFailure.Reason.LOGIN_REQUIRED
        // On failure every field except connected is reset, so the loaded exams and the selection
        // are lost.
        mutableState.value = LoginState(connected = mutableState.value.connected && !missing, status = message(error))
      } finally {
        // Runs whether the load succeeded or failed, so the startup wait always ends.
        startupReady = true
      }
    }
  }

  fun loginNative(identity: String, password: String) {
    if (mutableState.value.busy) return
    mutableState.value = LoginState(busy = true)
    viewModelScope.launch {
      val refusal = "Selesaikan simpanan ujian dan keluar dari akun sebelum berganti lingkungan."
      try {
        // ReviewerAccess picks an environment from the identity. When it differs from the current
        // one, the login is done against the target environment before the app switches to it.
        val target = ReviewerAccess.target(identity)
        if (target != auth.environment) {
          val app = getApplication<Application>()
          withContext(Dispatchers.IO) {
            // Switching environments is only allowed without a saved session or pending exam work.
            check(!auth.hasSavedSession() && SchoolEnvironment.entries.none { pendingUpdateRecovery(app, it).protectsWork }) {
              refusal
            }
            AuthCoordinator.get(app, target).loginNative(identity.trim(), password)
          }
          // Reached only after the target login succeeds. No state is set, because
          // switchAndRestart takes over from here.
          SchoolEnvironment.switchAndRestart(app, target)
        } else {
          withContext(Dispatchers.IO) { auth.loginNative(identity, password) }
          mutableState.value = LoginState(connected = true)
          refresh()
        }
      } catch (error: Exception) {
        // The switch's refusal is shown as it is; any other failure is mapped by message().
        mutableState.value = LoginState(status = if (error.message == refusal) refusal else message(error))
      }
    }
  }

  fun loginCredential(context: Context, google: Boolean) {
    if (mutableState.value.busy) return
    mutableState.value = LoginState(busy = true)
    viewModelScope.launch {
      try {
        // GetCredentialCancellationException is a subclass of GetCredentialException, so it must
        // be caught first to get its own message.
        CredentialLogin(auth.environment).login(context, google, auth)
        mutableState.value = LoginState(connected = true)
        refresh()
      } catch (error: GetCredentialCancellationException) {
        mutableState.value = LoginState(status = "Proses masuk dibatalkan.")
      } catch (error: GetCredentialException) {
        mutableState.value = LoginState(status = "Google/Passkey belum tersedia. Masuk dengan kata sandi dan periksa Keamanan Akun di Siswa Waskita.")
      } catch (error: Exception) {
        mutableState.value = LoginState(status = "Login belum berhasil. Pastikan Google atau Passkey sudah terhubung di Siswa Waskita, lalu coba kembali atau gunakan kata sandi.")
      }
    }
  }

  fun logout() {
    if (mutableState.value.busy) return
    mutableState.value = LoginState(busy = true)
    viewModelScope.launch {
      try {
        withContext(Dispatchers.IO) { auth.logout() }
        mutableState.value = LoginState(status = "Anda sudah keluar dari aplikasi.")
      } catch (error: Exception) {
        // When only storage failed, connected stays true, and the user is told to try logging out
        // again.
        val storageFailed = error is AuthFailure && error.reason == AuthFailure.Reason.STORAGE
        mutableState.value = LoginState(
          connected = storageFailed,
          status = if (storageFailed) "Proses keluar belum dapat disimpan. Silakan coba kembali." else "Proses keluar belum tuntas. Sambungkan internet lalu coba masuk kembali.",
        )
      }
    }
  }

  /**
   * ApiFailure codes are checked first. Any other exception that is not an AuthFailure gives a
   * null reason and falls to the final connection message.
   */
  private fun message(error: Exception): String {
    if (error is ApiFailure) return when (error.code) {
      "RATE_LIMITED" -> "Tunggu sebentar sebelum memuat ulang."
      "NOT_ELIGIBLE" -> "Akses atau data peserta perlu diperiksa oleh sekolah."
      "LOGIN_REQUIRED" -> "Sesi masuk perlu diperbarui. Silakan masuk kembali."
      "NOT_FOUND" -> "Ujian ini sudah tidak tersedia untuk akun Anda. Muat ulang daftar ujian."
      else -> "Informasi belum dapat dimuat. Periksa koneksi lalu coba kembali."
    }
    return when ((error as? AuthFailure)?.reason) {
      AuthFailure.Reason.CANCELLED -> "Proses masuk dibatalkan. Anda dapat mencobanya lagi."
      AuthFailure.Reason.RATE_LIMITED -> "Percobaan masuk terlalu sering. Tunggu 15 menit sebelum mencoba kembali."
      AuthFailure.Reason.INVALID_CREDENTIALS -> "Identitas atau kata sandi tidak sesuai, atau akun belum dapat digunakan untuk CBT siswa."
      AuthFailure.Reason.SERVER_UNAVAILABLE -> "Layanan masuk belum tersedia. Coba lagi nanti atau hubungi petugas sekolah."
      AuthFailure.Reason.INVALID_CALLBACK,
      AuthFailure.Reason.LOGIN_REQUIRED -> "Sesi masuk perlu diperbarui. Silakan masuk kembali melalui akun sekolah."
      AuthFailure.Reason.STORAGE -> "Penyimpanan aman belum dapat digunakan. Coba tutup dan buka kembali aplikasi."
      else -> "Belum dapat terhubung. Periksa koneksi internet, lalu coba masuk kembali."
    }
  }
}
