/*
 * Checks a web endpoint for a newer release of the running app, downloads and verifies its APK,
 * and hands it to Android's package installer, publishing each step through one `UpdateState`
 * flow. `check` fetches and persists release metadata, `download` streams the APK to a temporary
 * file and promotes it only after `verify` passes, and `install` re-verifies before calling
 * `UpdateInstaller.start`. Results from the installer arrive through the collector in `init`. When
 * `playDistribution` is true, every public action returns early and the model only reports a
 * verified state. `protectedWork`, `checking`, `progress` and `installing` act as shared guards so
 * these operations do not overlap.
 */
package sch.smkwaskita.updates

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The secondary constructor passes null for `metadataFetch`, so the network path is used; a
 * non-null function replaces the HTTP fetch in `check` with its returned text.
 */
class UpdateModel(
  application: Application,
  private val metadataFetch: (() -> String)?,
) : AndroidViewModel(application) {
  constructor(application: Application) : this(application, null)

  private val app = AppIdentity.forPackage(application.packageName)
  private val pm = application.packageManager
  /**
   * Slugs "cbt" and "siswa" count as Play builds unconditionally; other apps read the manifest
   * meta-data key, and any lookup failure falls back to false (self-updating).
   */
  val playDistribution = if (app.slug in setOf("cbt", "siswa")) true else runCatching {
    pm.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA).metaData?.getString("waskita.distribution") == "play"
  }.getOrDefault(false)
  val playStorePage = "https://play.google.com/store/apps/details?id=${app.packageName}"
  private val installedInfo = pm.getPackageInfo(app.packageName, 0)
  /**
   * `longVersionCode` exists only from API 28, so older devices widen the int `versionCode`; this
   * value gates which releases count as newer.
   */
  private val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installedInfo.longVersionCode else installedInfo.versionCode.toLong()
  val installedVersion = installedInfo.versionName ?: installedCode.toString()
  val label = app.label
  val slug = app.slug
  val publicPage = "https://www.school-apps.example/aplikasi/${app.slug}"
  private val preferences = application.getSharedPreferences("school-app-updates-v1", Context.MODE_PRIVATE)
  private var pendingConfirmation: Intent? = null
  /**
   * A cached release survives only if it still parses and is newer than the installed build, so a
   * release that has since been installed is dropped at startup.
   */
  private var release = runCatching { Release.parse(preferences.getString("release", null).orEmpty(), app) }.getOrNull()
    ?.takeIf { !playDistribution && it.code > installedCode }
  private val _state = MutableStateFlow(display(release, checking = true))
  val state: StateFlow<UpdateState> = _state.asStateFlow()
  private var checking = false
  /**
   * Volatile because `install` passes a lambda reading this flag to `UpdateInstaller.start` on the
   * IO dispatcher, while `protect` writes it from the caller's thread.
   */
  @Volatile
  private var protectedWork = false
  private var lastCheck = 0L
  /**
   * Remembers an installer outcome left from an earlier session so `check` can show it again after
   * refreshing.
   */
  private var installationNotice = if (playDistribution) null else UpdateInstaller.previous(application, installedCode)?.let(::installationIssue)

  init {
    if (!playDistribution) viewModelScope.launch {
      UpdateInstaller.results.collect { result ->
        if (result == null || UpdateInstaller.previous(application, installedCode) != result.status) return@collect
        installationNotice = installationIssue(result.status)
        pendingConfirmation = result.confirmation
        _state.value = _state.value.copy(
          downloaded = result.status != PackageInstaller.STATUS_FAILURE_INVALID && _state.value.downloaded,
          autoInstall = false,
          installing = false,
          confirmInstallation = result.confirmation != null,
        )
        showIssue(installationNotice!!)
      }
    }
  }

  /**
   * Builds a fresh state from a release; fields it does not set, such as `downloaded` and
   * `autoInstall`, take their defaults, so callers copy those back explicitly.
   */
  private fun display(value: Release?, checking: Boolean = false) = UpdateState(
    checking = checking,
    verified = verified,
    checkedAt = checkedAt,
    required = shouldBlock(installedCode, value, false),
    version = value?.version.orEmpty(),
    size = value?.size ?: 0,
    notes = value?.notes.orEmpty(),
    incompatible = value != null && value.minSdk > Build.VERSION.SDK_INT,
    // A pending Android confirmation stays offered across a re-check.
    confirmInstallation = pendingConfirmation != null,
  )
  private var checkedAt = 0L
  private var verified = false
  /**
   * While true, `check` runs only with `duringRecovery`, and download, install, confirmation and
   * auto-install are refused.
   */
  fun protect(value: Boolean) { protectedWork = value }

  private fun showIssue(issue: UpdateIssue) {
    _state.value = _state.value.copy(
      message = issue.meaning,
      issueTitle = issue.title,
      diagnostic = issue.code,
      manageStorage = issue.stateInternetWorks,
    )
  }

  /**
   * True when there is no active network or it lacks the INTERNET capability; if the query throws,
   * it reports connected, so errors are not blamed on connectivity.
   */
  private fun disconnected() = runCatching {
    val manager = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
    val active = manager.activeNetwork
    active == null || manager.getNetworkCapabilities(active)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true
  }.getOrDefault(false)

  fun check(force: Boolean = false, duringRecovery: Boolean = false) {
    if (playDistribution) {
      verified = true
      _state.value = UpdateState(checking = false, verified = true)
      return
    }
    // Skips the check while another check, a download or an install is running, so two coroutines
    // never replace `release` or the APK files at the same time.
    if (protectedWork && !duringRecovery || checking || _state.value.progress != null || _state.value.installing) return
    val now = SystemClock.elapsedRealtime()
    // Throttles automatic checks: with `lastCheck` at 10_000 ms and now at 25_000 ms, 15_000 <
    // 30_000 returns; `force` bypasses this.
    if (!force && lastCheck != 0L && now - lastCheck < 30_000) return
    checking = true
    _state.value = _state.value.copy(checking = true, message = null, issueTitle = null, diagnostic = null, manageStorage = false)
    lastCheck = now
    viewModelScope.launch {
      try {
        val parsed = withContext(Dispatchers.IO) {
          metadataFetch?.let { return@withContext Release.parse(it(), app) }
          // Retry once on timeouts, refused connections and server errors.
          repeat(2) { attempt ->
            val connection = connect("/aplikasi/${app.slug}/rilis.json", 12_000)
            try {
              if (connection.responseCode != HttpURLConnection.HTTP_OK) throw UpdateHttpFailure(connection.responseCode)
              val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4_096)
                val started = System.nanoTime()
                while (true) {
                  // A 24-second overall read deadline on top of the 12-second per-read timeout, so
                  // a server trickling bytes cannot hold the check open indefinitely.
                  if (System.nanoTime() - started >= TimeUnit.SECONDS.toNanos(24)) throw SocketTimeoutException()
                  val read = input.read(buffer)
                  if (read < 0) break
                  output.write(buffer, 0, read)
                  // `require` throws IllegalArgumentException, which is not an IOException, so an
                  // oversized body goes to the outer error handler without a retry.
                  require(output.size() <= 32_768)
                }
                output.toByteArray()
              }
              require(body.size <= 32_768)
              return@withContext Release.parse(body.toString(Charsets.UTF_8), app)
            } catch (error: IOException) {
              // On the first attempt, timeouts, refused connections and 5xx responses wait one
              // second and loop again; the second attempt and any other IOException propagate.
              if (attempt == 1 || error !is SocketTimeoutException && error !is ConnectException && (error !is UpdateHttpFailure || error.status !in 500..599)) throw error
              delay(1_000)
            } finally {
              connection.disconnect()
            }
          }
          throw IOException()
        }
        verified = true
        checkedAt = System.currentTimeMillis()
        // An earlier auto-install approval is kept only if the new metadata names the same APK
        // hash; a different build needs a fresh download.
        val keepApproval = _state.value.autoInstall && release?.sha == parsed.sha
        release = parsed.takeIf { it.code > installedCode }
        _state.value = display(release).copy(autoInstall = keepApproval)
        withContext(Dispatchers.IO) {
          val editor = preferences.edit()
          if (release != null) editor.putString("release", parsed.json) else editor.remove("release")
          // `commit` writes synchronously (hence the IO context), and a failed write throws
          // IllegalStateException, which is reported as a check issue.
          check(editor.commit()) { "Check failed." }
        }
        val retained = withContext(Dispatchers.IO) {
          val keep = release?.let { "${it.sha}.apk" }
          // Deletes every finished or partial APK named by a 64-character hex hash except the
          // current release's file, so superseded downloads do not accumulate.
          File(getApplication<Application>().filesDir, "app-updates").listFiles().orEmpty()
            .filter { Regex("[a-f0-9]{64}\\.(apk|part\\.apk)").matches(it.name) && it.name != keep }
            .forEach { it.delete() }
          release?.let(::file)?.isFile == true
        }
        // `downloaded` reflects whether the current release's APK already exists on disk, letting
        // a previous download be installed without fetching it again.
        _state.value = display(release).copy(downloaded = retained, autoInstall = keepApproval && retained)
        installationNotice?.let(::showIssue)
      } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
        _state.value = _state.value.copy(checking = false)
        showIssue(updateIssue(cause, UpdateStage.CHECK, disconnected()))
      } finally {
        checking = false
        _state.value = _state.value.copy(checking = false)
      }
    }
  }

  private fun connect(path: String, timeout: Int) = (java.net.URI("https://www.school-apps.example$path").toURL().openConnection() as HttpURLConnection).apply {
    // Redirects are not followed, and identity encoding keeps the reported Content-Length equal to
    // the raw byte count that `download` checks.
    instanceFollowRedirects = false
    connectTimeout = timeout
    readTimeout = timeout
    useCaches = false
    setRequestProperty("Cache-Control", "no-cache")
    setRequestProperty("Accept-Encoding", "identity")
  }

  private fun file(value: Release) = File(getApplication<Application>().filesDir, "app-updates/${value.sha}.apk")

  fun download() {
    if (playDistribution) return
    val value = release ?: return
    // Also refuses when the release's `minSdk` exceeds the device SDK, since Android could not
    // install it anyway.
    if (protectedWork || checking || _state.value.progress != null || _state.value.installing || _state.value.incompatible) return
    installationNotice = null
    _state.value = _state.value.copy(
      progress = 0,
      downloaded = false,
      autoInstall = false,
      message = null,
      issueTitle = null,
      diagnostic = null,
      manageStorage = false,
      confirmInstallation = false,
    )
    viewModelScope.launch {
      // `stage` follows the step in progress so the catch block passes the right stage to
      // `updateIssue` for the error message.
      var stage = UpdateStage.STORAGE
      try {
        withContext(Dispatchers.IO) {
          val destination = file(value)
          val directory = destination.parentFile!!
          check(directory.mkdirs() || directory.isDirectory) { "Check failed." }
          val available = directory.usableSpace
          val required = preparationBytes(value.size)
          // Fails before any network traffic if free space is below what `preparationBytes`
          // demands for this size.
          if (available < required) throw UpdateFailure(storageIssue(available, required))
          val temporary = File(destination.parentFile, "${value.sha}.part.apk")
          stage = UpdateStage.DOWNLOAD
          val connection = connect(value.path, 30_000)
          try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw UpdateHttpFailure(connection.responseCode)
            val declaredLength = connection.contentLengthLong
            // -1 means the server sent no length, which is accepted; the byte count is then
            // enforced while reading.
            if (declaredLength != -1L && declaredLength != value.size) throw UpdateFailure(UpdateIssue("UPD-SIZE", "Ukuran unduhan tidak sesuai", "Server memberikan berkas dengan ukuran berbeda dari rilis resmi. Coba unduh kembali atau hubungi panitia."))
            val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(20)
            var read = 0L
            connection.inputStream.use { input -> temporary.outputStream().use { output ->
              val buffer = ByteArray(65_536)
              while (true) {
                // Lets cancelling `viewModelScope` stop a long download between buffers instead of
                // after the whole file.
                ensureActive()
                if (System.nanoTime() - deadline >= 0) throw SocketTimeoutException()
                val count = input.read(buffer)
                if (count < 0) break
                read += count
                if (read > value.size) throw UpdateFailure(UpdateIssue("UPD-SIZE", "Ukuran unduhan tidak sesuai", "Berkas berbeda dari ukuran rilis resmi. Coba unduh kembali atau hubungi panitia."))
                try { output.write(buffer, 0, count) } catch (cause: IOException) { throw UpdateFailure(updateIssue(cause, UpdateStage.STORAGE)) }
                // For size 50_000_000 and 12_500_000 bytes read, this gives 25; the flow is
                // written only when the whole percent changes.
                val percent = (read * 100 / value.size).toInt()
                if (_state.value.progress != percent) _state.update { it.copy(progress = percent) }
              }
            } }
            if (read != value.size) throw UpdateFailure(UpdateIssue("UPD-INCOMPLETE", "Unduhan belum lengkap", "Koneksi berhenti sebelum APK selesai diunduh. Periksa koneksi, lalu coba unduh lagi."))
            stage = UpdateStage.VERIFY
            verify(temporary, value)
            stage = UpdateStage.STORAGE
            // The APK gets its final hash name only after verification, so `file(value)` never
            // points at an unchecked download.
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
          } finally {
            connection.disconnect()
            // After a successful move the temporary file is gone, so this only removes partial or
            // rejected downloads.
            temporary.delete()
          }
        }
        // Setting `autoInstall` lets the next `consumeAutoInstall` call open installation without
        // another tap.
        _state.value = _state.value.copy(progress = null, downloaded = true, autoInstall = true, message = "Unduhan selesai dan sudah diperiksa. Membuka pemasangan Android…")
      } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
        _state.value = _state.value.copy(progress = null)
        showIssue(updateIssue(cause, stage, disconnected()))
      }
    }
  }

  /**
   * Throws on any mismatch between the file, the release metadata and the installed app; callers
   * treat any exception as a failed verification.
   */
  private fun verify(apk: File, value: Release) {
    require(apk.isFile && apk.length() == value.size)
    val digest = MessageDigest.getInstance("SHA-256")
    apk.inputStream().use { input -> val buffer = ByteArray(65_536); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
    if (digest.digest().hex() != value.sha) throw UpdateFailure(UpdateIssue("UPD-HASH", "Berkas pembaruan tidak sesuai", "Hasil pemeriksaan berkas berbeda dari rilis resmi. Coba unduh ulang; jika berulang, hubungi panitia."))
    val flags = apkSigningFlags(Build.VERSION.SDK_INT)
    val packageInfo = pm.getPackageArchiveInfo(apk.path, flags) ?: throw UpdateFailure(UpdateIssue("UPD-APK-READ", "Android belum dapat membaca paket APK", "Berkas selesai diunduh, tetapi Android belum dapat mengurai paket. Coba unduh ulang; jika berulang, hubungi panitia."))
    val installed = pm.getPackageInfo(app.packageName, flags)
    require(packageInfo.packageName == app.packageName)
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    // The APK's version code must equal the advertised one and exceed the installed one, so the
    // metadata cannot steer an install of an older or different build.
    require(code == value.code && code > installedCode)
    require(packageInfo.applicationInfo?.minSdkVersion == value.minSdk)
    // Each signer becomes the lowercase SHA-256 hex of its certificate bytes; a missing signature
    // block yields an empty set.
    fun signers(info: android.content.pm.PackageInfo) = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures)
      ?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }
      ?.toSet().orEmpty()
    // Both the downloaded APK and the installed app must carry the school certificate.
    val expectedSigner = setOf(SCHOOL_SIGNER)
    // Set equality means an APK with an extra or different signer fails just like an unsigned one.
    if (signers(packageInfo) != expectedSigner || signers(installed) != expectedSigner) throw UpdateFailure(UpdateIssue("UPD-SIGNER", "Sertifikat aplikasi tidak sesuai", "APK atau aplikasi terpasang tidak memakai sertifikat sekolah yang diharapkan. Hubungi panitia untuk pemeriksaan versi terpasang."))
  }

  /**
   * One-shot: returns true at most once per approval by clearing `autoInstall`, so the UI opens
   * the installer only once.
   */
  fun consumeAutoInstall(): Boolean {
    if (playDistribution) return false
    if (!_state.value.autoInstall || !_state.value.downloaded || _state.value.incompatible || protectedWork) return false
    _state.value = _state.value.copy(autoInstall = false)
    return true
  }

  fun permissionDenied() {
    showIssue(UpdateIssue("INSTALL-PERMISSION", "Izin pemasangan diperlukan", "Izinkan pemasangan dari ${app.label}, lalu tekan Pasang pembaruan kembali."))
  }

  fun confirmInstallation(context: Context) {
    if (playDistribution || protectedWork) return
    val intent = pendingConfirmation ?: return
    // Cleared before launching, so a repeated tap cannot open the same confirmation twice; on
    // failure the user must start installation again.
    pendingConfirmation = null
    _state.value = _state.value.copy(confirmInstallation = false)
    // FLAG_ACTIVITY_NEW_TASK is needed when the given context is not an Activity.
    try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {
      showIssue(UpdateIssue("INSTALL-CONFIRM-OPEN", "Konfirmasi Android belum dapat dibuka", "Tekan Pasang pembaruan untuk menyiapkan pemasangan kembali."))
    }
  }

  fun install(context: Context) {
    if (playDistribution) return
    val value = release ?: return
    if (protectedWork || !_state.value.downloaded || _state.value.installing) return
    installationNotice = null
    _state.value = _state.value.copy(
      autoInstall = false,
      installing = true,
      message = "Memeriksa berkas pembaruan…",
      issueTitle = null,
      diagnostic = null,
      manageStorage = false,
      confirmInstallation = false,
    )
    viewModelScope.launch {
      var stage = UpdateStage.VERIFY
      try {
        // Verifies again at install time because the stored APK could have changed since download.
        withContext(Dispatchers.IO) { verify(file(value), value) }
        // `protectedWork` is checked again after each suspension, since it may have been set while
        // this coroutine waited.
        if (protectedWork) return@launch
        if (!pm.canRequestPackageInstalls()) { permissionDenied(); return@launch }
        stage = UpdateStage.STORAGE
        withContext(Dispatchers.IO) {
          val available = file(value).parentFile!!.usableSpace
          // Requires 32 MiB above the APK size: a 40_000_000-byte APK needs 73_554_432 bytes free.
          val required = value.size + 33_554_432
          if (available < required) throw UpdateFailure(storageIssue(available, required))
        }
        if (protectedWork) return@launch
        stage = UpdateStage.INSTALL
        _state.value = _state.value.copy(message = "Selesaikan pemasangan pada layar Android. Jika dibatalkan, tekan Pasang pembaruan kembali.")
        // The lambda reads `protectedWork` live rather than a snapshot.
        withContext(Dispatchers.IO) { UpdateInstaller.start(context.applicationContext, file(value), value.code) { !protectedWork } }
      } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
        // A verification failure marks the stored APK unusable, so the UI offers a new download
        // rather than another install.
        if (stage == UpdateStage.VERIFY) _state.value = _state.value.copy(downloaded = false)
        showIssue(updateIssue(cause, stage, disconnected()))
      } finally {
        _state.value = _state.value.copy(installing = false)
      }
    }
  }

  /**
   * Masking with 0xff turns signed bytes into 0–255, so byte -1 formats as "ff" and every byte
   * gives exactly two lowercase digits, matching the stored hashes.
   */
  companion object { private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xff) } }
}
