/*
 * Connects one signed-in owner to push notifications and runs the in-app notice panel.
 * NotificationSession hands owner and quiet to bindNoticeOwner on every composition, and on start,
 * key changes and each resume it calls registerNotifications. That function reads owner, quiet and
 * binding back from the notice preferences, fetches a Firebase Messaging token and uploads it with
 * a per-install ID. NotificationButton opens NotificationCenter on a tap or when the "open_panel"
 * preference is set. The panel loads notices that parseNotices has checked, and a click on a card
 * goes through noticeClick, which marks the notice read before handing its action path to onOpen.
 */
package sch.smkwaskita.updates

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sch.smkwaskita.environment.SchoolEnvironment
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Upper limit on notices accepted from one response: parseNotices rejects a longer list, and the
 * panel subtitle quotes the same number.
 */
private const val MaxNoticeRows = 50

/**
 * Renders no UI. The registration effect restarts when owner or quiet changes and on each
 * ON_RESUME. It does nothing without an owner, when quiet is set, or while the system has
 * notifications turned off for the app, so no token is fetched in those cases.
 */
@Composable
fun NotificationSession(owner: String?, quiet: Boolean = false, api: (String, JSONObject?) -> JSONObject) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Used only as an effect key: each increment restarts the LaunchedEffect below.
    val refresh = remember { mutableIntStateOf(0) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh.intValue++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // SideEffect runs after every successful composition, so bindNoticeOwner receives the current
    // owner and quiet each time, not just when they change.
    SideEffect { bindNoticeOwner(context, owner, quiet) }
    LaunchedEffect(owner, quiet, refresh.intValue) {
        if (owner.isNullOrEmpty() || quiet) return@LaunchedEffect
        if (!context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()) {
            return@LaunchedEffect
        }
        try {
            // The token wait and the upload block, so they run on the IO dispatcher.
            withContext(Dispatchers.IO) { registerNotifications(context, api) }
        } catch (cancelled: CancellationException) {
            // Rethrown so that a key change or leaving composition cancels the effect instead of
            // being swallowed by the general catch.
            throw cancelled
        } catch (_: Exception) {
            // Registration is retried when the screen resumes.
        }
    }
}

/**
 * Blocking: Tasks.await can hold the thread for up to 15 seconds and api does network work. Its
 * inputs come from the notice preferences as they stand at call time, not from parameters. It
 * returns quietly in the demo environment or when there is no owner, quiet is set, or no binding
 * is stored. Timeout, token and api failures are thrown to the caller.
 */
internal fun registerNotifications(context: Context, api: (String, JSONObject?) -> JSONObject) {
    if (SchoolEnvironment.current(context).isDemo) return
    val preferences = noticePreferences(context)
    val owner = preferences.getString("owner", "").orEmpty()
    if (owner.isEmpty()) return
    if (preferences.getBoolean("quiet", false)) return
    val binding = preferences.getString("binding", null) ?: return
    // The installation ID is created on first need and written synchronously with commit. check
    // throws if the write fails, so the upload below never sends an ID that was not stored, and
    // later calls reuse the stored value.
    val installation = preferences.getString("installation", null)
        ?: UUID.randomUUID().toString().also {
            check(preferences.edit().putString("installation", it).commit())
        }
    val messaging = FirebaseMessaging.getInstance()
    // A timeout or failed task throws here, and nothing is uploaded.
    val token = Tasks.await(messaging.token, 15L, TimeUnit.SECONDS)
    // Skip the upload when the signed-in owner or binding changed while the token was fetched.
    if (preferences.getString("owner", "") == owner && preferences.getString("binding", null) == binding) {
        // If this call throws, no token is recorded and auto-init is not turned on.
        api(
            "notifications/device",
            JSONObject().put("installation", installation).put("binding", binding).put("token", token),
        )
        // Binding is compared again because it may change during the upload. The token is recorded
        // as registered only when the binding is still the one it was sent with.
        if (preferences.getString("binding", null) == binding) {
            preferences.edit().putString("registered_token", token).putString("token", token).apply()
        }
        // Auto-init is enabled only after an upload has succeeded.
        messaging.isAutoInitEnabled = true
    }
}

/**
 * A custom trigger receives the unread count and an open callback. Without one, compact picks an
 * icon button over a labelled button. The unread count is fetched only when badgeOwner is
 * non-empty, a trigger is given and the panel is closed.
 */
@Composable
fun NotificationButton(
    api: (String, JSONObject?) -> JSONObject,
    onOpen: (String) -> Unit = {},
    compact: Boolean = false,
    badgeOwner: String? = null,
    trigger: (@Composable (Int, () -> Unit) -> Unit)? = null,
) {
    // Keyed on badgeOwner, so switching owner resets the panel to closed and the count to zero.
    var open by remember(badgeOwner) { mutableStateOf(false) }
    var unreadCount by remember(badgeOwner) { mutableIntStateOf(0) }
    var badgeRefresh by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Lets the long-running badge effect call the newest api lambda without restarting whenever
    // the caller passes a new instance.
    val currentApi by rememberUpdatedState(api)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) badgeRefresh++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // open is a key so that closing the panel fetches the count again, which picks up notices
    // marked read inside it. While the panel is open, the effect returns without fetching.
    LaunchedEffect(badgeOwner, badgeRefresh, open) {
        if (badgeOwner.isNullOrEmpty() || trigger == null || open) return@LaunchedEffect
        try {
            unreadCount = withContext(Dispatchers.IO) {
                // For example, notices with read false, false, true give a badge of 2. If the
                // request or parsing fails, the previous count stays.
                parseNotices(currentApi("notifications", null)).count { !it.read }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A badge request should not interrupt the current task.
        }
    }
    val context = LocalContext.current
    val preferences = noticePreferences(context)
    // "open_panel" is a one-shot request flag. It is also checked once at registration, so a flag
    // set before this composition still opens the panel. Keyed on badgeOwner too, since a new
    // owner has a new open state.
    DisposableEffect(preferences, badgeOwner) {
        // The flag is cleared before the panel opens, so each request is used once. Clearing it
        // fires the listener again, and that call does nothing because the flag is now false.
        fun opened() {
            if (preferences.getBoolean("open_panel", false)) {
                preferences.edit().putBoolean("open_panel", false).apply()
                open = true
            }
        }
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "open_panel") opened()
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        opened()
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // A supplied trigger takes precedence over compact.
    if (trigger != null) {
        trigger(unreadCount) { open = true }
    } else if (compact) {
        IconButton(onClick = { open = true }) { Text("🔔") }
    } else {
        OutlinedButton(onClick = { open = true }) { Text("Notifikasi") }
    }
    // The panel is composed only while open, so its notices and filter are dropped on close and
    // loaded afresh on each open.
    if (open) NotificationCenter(api, { open = false }, onOpen)
}

/**
 * Strict parsing: a missing field, a wrong type or a broken rule throws a JSONException or
 * IllegalArgumentException, so one bad notice rejects the whole response rather than being
 * skipped. After mapping, duplicate ids are rejected, since the panel's LazyColumn uses ids as
 * keys and those keys must be unique.
 */
fun parseNotices(root: JSONObject): List<SchoolNotice> {
    val values = root.getJSONArray("items")
    // 50 items pass; 51 throw.
    require(values.length() <= MaxNoticeRows)
    return (0 until values.length()).map { index ->
        val item = values.getJSONObject(index)
        val id = item.getString("id")
        // Decimal digits with no leading zero, 1 to 20 long: "42" passes, while "042" and "" fail.
        require(Regex("[1-9][0-9]{0,19}").matches(id))
        val category = item.getString("category")
        require(category in noticeCategories)
        // A title must have 1 to 180 characters. A body may be empty and may have up to 4000.
        val title = item.getString("title").also { require(it.length in 1..180) }
        val body = item.getString("body").also { require(it.length <= 4000) }
        val actionPath = item.getString("action_path")
        // Starts with a lowercase letter or digit, followed by up to 179 characters from lowercase
        // letters, digits and / ? = & _ -, so 180 at most. "grades/view?id=3" passes; "/grades"
        // and anything with uppercase fail. This value is later passed to onOpen.
        require(Regex("[a-z0-9][a-z0-9/?=&_-]{0,179}").matches(actionPath))
        SchoolNotice(
            id = id,
            category = category,
            title = title,
            body = body,
            actionPath = actionPath,
            read = item.getBoolean("read"),
        )
    }.also { parsed -> require(parsed.map(SchoolNotice::id).distinct().size == parsed.size) }
}

/**
 * Full-screen dialog with two effects: one loads notices each time reload changes, and one checks
 * system permission and retries registration on reload or permissionReturns. Card clicks are
 * delegated to noticeClick.
 */
@Composable
private fun NotificationCenter(
    api: (String, JSONObject?) -> JSONObject,
    onClose: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rows, problem and busy are kept as MutableState objects so that noticeClick can write to
    // them from outside this composable. The delegated vars read and write the same states.
    val rows = remember { mutableStateOf(emptyList<SchoolNotice>()) }
    var notices by rows
    val problem = remember { mutableStateOf("") }
    var loadError by problem
    val busy = remember { mutableStateOf(false) }
    var isBusy by busy
    var reload by remember { mutableIntStateOf(0) }
    var unreadOnly by remember { mutableStateOf(false) }
    // Counts resumes and permission-prompt results. Each increment rechecks system enablement and
    // retries registration, for example after the user returns from the settings screen.
    var permissionReturns by remember { mutableIntStateOf(0) }
    var systemNoticesEnabled by remember { mutableStateOf(false) }
    var registrationError by remember { mutableStateOf("") }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) permissionReturns++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { permissionReturns++ }
    // Each load clears the old error and shows progress. On failure, notices is not cleared, so
    // the previous list stays visible under the error.
    LaunchedEffect(reload) {
        isBusy = true
        loadError = ""
        try {
            notices = withContext(Dispatchers.IO) { parseNotices(api("notifications", null)) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            loadError = "Belum dapat memperbarui notifikasi. Periksa koneksi lalu coba lagi."
        } finally {
            isBusy = false
        }
    }
    // registrationError is reset on each run. Registration is attempted only when system
    // notifications are enabled.
    LaunchedEffect(reload, permissionReturns) {
        systemNoticesEnabled = context.getSystemService(NotificationManager::class.java)
            .areNotificationsEnabled()
        registrationError = ""
        if (!systemNoticesEnabled) return@LaunchedEffect
        try {
            withContext(Dispatchers.IO) { registerNotifications(context, api) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            registrationError =
                "Pengingat di bilah HP belum terhubung. Panel notifikasi tetap dapat digunakan; coba muat ulang."
        }
    }
    // Turning off the platform default width and decor fitting makes the dialog full screen;
    // safeDrawingPadding below keeps content clear of the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("Notifikasi", style = MaterialTheme.typography.headlineSmall)
                    TextButton(onClick = onClose) { Text("Tutup") }
                }
                Text(
                    "Informasi untuk akun Anda · $MaxNoticeRows pemberitahuan terbaru",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown while system notifications are off. It disappears once a resume or
                // permission result triggers the recheck above.
                if (!systemNoticesEnabled) {
                    Card {
                        Column(
                            Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text("Aktifkan notifikasi di HP agar pengingat tetap terlihat saat aplikasi ditutup.")
                            Button(
                                onClick = {
                                    val preferences = noticePreferences(context)
                                    val permissionAsked = preferences.getBoolean(
                                        "permission_asked",
                                        false,
                                    )
                                    // The system prompt is shown once; later taps open the app's notification settings.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                        !permissionAsked
                                    ) {
                                        // The flag is saved before the prompt opens, so a
                                        // dismissed prompt still sends the next tap to settings.
                                        // Before API 33 (TIRAMISU) there is no runtime
                                        // POST_NOTIFICATIONS permission, so those devices always
                                        // go to settings.
                                        preferences.edit()
                                            .putBoolean("permission_asked", true)
                                            .apply()
                                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    } else {
                                        context.startActivity(
                                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                                        )
                                    }
                                },
                            ) { Text("Buka pengaturan notifikasi") }
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = !unreadOnly,
                        onClick = { unreadOnly = false },
                        label = { Text("Semua") },
                    )
                    FilterChip(
                        selected = unreadOnly,
                        onClick = { unreadOnly = true },
                        label = { Text("Belum dibaca") },
                    )
                    // Disabled while a load or a mark-read call is in progress.
                    TextButton(onClick = { reload++ }, enabled = !isBusy) { Text("Muat ulang") }
                }
                if (isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (loadError.isNotEmpty()) Text(loadError, color = MaterialTheme.colorScheme.error)
                if (registrationError.isNotEmpty()) {
                    Text(registrationError, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
                // With unreadOnly set, read notices are hidden; otherwise every loaded notice is
                // shown.
                val visible = notices.filterNot { unreadOnly && it.read }
                // The empty message appears only after a load finished without error and nothing
                // matches the filter.
                if (visible.isEmpty() && !isBusy && loadError.isEmpty()) {
                    Text("Belum ada notifikasi" + if (unreadOnly) " yang belum dibaca." else ".")
                }
                LazyColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Ids are unique because parseNotices checks them. Cards are disabled while
                    // busy, so two clicks cannot run at once.
                    items(visible, key = { it.id }) { notice ->
                        Card(
                            onClick = noticeClick(scope, onClose, onOpen, notice, busy, api, rows, problem),
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isBusy,
                        ) {
                            Column(
                                Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(notice.title, style = MaterialTheme.typography.titleMedium)
                                Text(notice.body, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Opens a notice: an unread one is first marked read on the server, and only then is the panel
 * closed and its action path opened.
 */
internal fun noticeClick(
    scope: CoroutineScope,
    onClose: () -> Unit,
    onOpen: (String) -> Unit,
    notice: SchoolNotice,
    busy: MutableState<Boolean>,
    api: (String, JSONObject?) -> JSONObject,
    rows: MutableState<List<SchoolNotice>>,
    problem: MutableState<String>,
): () -> Unit = {
    scope.launch {
        // busy is shared with the panel, so its cards and the reload button are disabled until
        // this coroutine ends.
        busy.value = true
        problem.value = ""
        try {
            if (!notice.read) {
                withContext(Dispatchers.IO) {
                    api("notifications/read", JSONObject().put("id", notice.id))
                }
                // Builds a new list in which only the clicked notice has read set to true.
                // Assigning a new list updates the panel without fetching again.
                rows.value = rows.value.map {
                    if (it.id == notice.id) {
                        SchoolNotice(it.id, it.category, it.title, it.body, it.actionPath, true)
                    } else {
                        it
                    }
                }
            }
            // The panel closes before onOpen runs. With NotificationButton, closing sets open to
            // false, which restarts the badge effect.
            onClose()
            onOpen(notice.actionPath)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // If marking the notice as read fails, the panel stays open and the action path is not
            // opened.
            problem.value = "Belum dapat memperbarui notifikasi. Periksa koneksi lalu coba lagi."
        } finally {
            busy.value = false
        }
    }
}
