/*
 * Applies the current school event from a cached feed to the app: it picks the event whose time
 * window contains the adjusted clock, recolours the Material theme, switches the launcher icon
 * alias, and publishes the event through a composition local. The decorative composables read that
 * local and draw nothing when it is null, so they only appear inside SchoolEventTheme while an
 * event is active. The feed and a clock offset are re-read from shared preferences each time the
 * lifecycle reaches RESUMED. Tapping the label or icon button opens a dialog that loads the event
 * image off the main thread.
 */
package sch.smkwaskita.updates

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Static local with a null default, so every reader outside SchoolEventTheme, or with no active
 * event, sees null and returns early; changing the provided value recomposes all content below the
 * provider.
 */
val LocalSchoolEvent: ProvidableCompositionLocal<SchoolEvent?> = staticCompositionLocalOf { null }

@Composable
fun SchoolEventTheme(
    app: String,
    protectedWork: Boolean = false,
    suppressTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Only these three app keys are accepted; any other value throws IllegalArgumentException
    // before anything is read.
    require(app == "cbt" || app == "siswa" || app == "guru")
    val context = LocalContext.current.applicationContext
    val prefs = remember {
        context.getSharedPreferences("school-app-events-v1", Context.MODE_PRIVATE)
    }
    // Initial event parsed once from the stored feed for the first frame; a missing feed or a
    // parse failure gives null, meaning no event, rather than a crash.
    val cached = remember {
        runCatching { EventFeed.parse(prefs.getString("feed", "").orEmpty(), app).first }
            .getOrNull()
    }
    val activeState = remember { mutableStateOf(cached) }
    val clockOffset = remember { mutableLongStateOf(prefs.getLong("clock_offset", 0L)) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarts whenever the lifecycle object or app key changes; the block runs on every entry to
    // RESUMED and is cancelled when the screen drops below it.
    LaunchedEffect(lifecycle, app) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Refresh the clock and the stored feed each time the screen is resumed.
            now.longValue = System.currentTimeMillis()
            // The offset is re-read here as well as at start, so a value saved by other code while
            // the screen was away is used after resume.
            clockOffset.longValue = prefs.getLong("clock_offset", 0L)
            activeState.value = runCatching {
                EventFeed.parse(prefs.getString("feed", "").orEmpty(), app).first
            }.getOrNull()
            // While resumed, the clock ticks each minute and the feed is fetched now and every
            // 15 minutes.
            runThemeRefresh(now, app, prefs, activeState, clockOffset)
        }
    }
    // Adjusted time, e.g. now 1_000 and offset 500 give 1_500; the window check below includes
    // startsAt and excludes endsAt, so an event with endsAt 1_500 is already over.
    val currentMillis = now.longValue + clockOffset.longValue
    val current = activeState.value?.takeIf { currentMillis >= it.startsAt && currentMillis < it.endsAt }
    val iconKey = current?.icon
    // Icon work is keyed on the icon string rather than the event, so a new event with the same
    // icon does not touch the package manager again; with protectedWork true the launcher icon is
    // left unchanged.
    LaunchedEffect(iconKey, protectedWork) {
        if (!protectedWork) {
            // Uses current, not active, so suppressTheme hides the colours and decorations but
            // still switches the icon; with no current event the "standard" alias is selected.
            withContext(Dispatchers.Default) { applyEventIcon(context, current?.icon ?: "standard") }
        }
    }
    // A suppressed theme is treated exactly like no event for colours and for LocalSchoolEvent
    // readers.
    val active = if (suppressTheme) null else current
    val base = MaterialTheme.colorScheme
    // The scheme counts as dark when the background luminance is below 0.3, which chooses the
    // dark-mode colour variants below.
    val dark = base.background.luminance() < 0.3f
    // Unknown palettes, including "brand", fall back to the base primary, and the "brand" check
    // below keeps the base scheme untouched.
    val source = when (active?.palette) {
        "emerald" -> Color(0xFF187B50)
        "teal" -> Color(0xFF087F80)
        "blue" -> Color(0xFF3561C2)
        "violet" -> Color(0xFF7654B0)
        "crimson" -> Color(0xFFB43C53)
        else -> base.primary
    }
    val colors = if (active == null || active.palette == "brand") {
        base
    } else {
        // Only the primary colour group is replaced. In dark mode primary is mixed halfway toward
        // white, and the container is 70% of the way toward a fixed dark colour; in light mode it
        // is 90% of the way toward white.
        base.copy(
            primary = if (dark) lerp(source, Color.White, 0.5f) else source,
            onPrimary = if (dark) Color(0xFF102034) else Color.White,
            primaryContainer = lerp(source, if (dark) Color(0xFF162239) else Color.White, if (dark) 0.7f else 0.9f),
            onPrimaryContainer = Color(if (dark) 0xFFEDF3FF else 0xFF14243F),
        )
    }
    CompositionLocalProvider(LocalSchoolEvent provides active) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

@Composable
fun SchoolEventAccent(modifier: Modifier = Modifier) {
    // Draws nothing without an active event, and the same early return appears in each decoration
    // below.
    val event = LocalSchoolEvent.current ?: return
    Canvas(modifier = modifier) {
        // Short line along the top edge, running from 24dp in to 42% of the width.
        drawLine(
            color = Color(0xFFFFD66F).copy(alpha = 0.85f),
            start = Offset(24.dp.toPx(), 1.dp.toPx()),
            end = Offset(size.width * 0.42f, 1.dp.toPx()),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // A faint filled circle and a thin ring, both centred on the right edge 16dp down.
        drawCircle(
            color = Color(0xFFFFD66F).copy(alpha = 0.065f),
            radius = 80.dp.toPx(),
            center = Offset(size.width, 16.dp.toPx()),
        )
        drawCircle(
            color = Color(0xFFFFD66F).copy(alpha = 0.16f),
            radius = 62.dp.toPx(),
            center = Offset(size.width, 16.dp.toPx()),
            style = Stroke(width = 1.dp.toPx()),
        )
        // Two diagonal stripes near the top-right corner only for these two kinds; every other
        // kind gets only the line and circles.
        if (event.kind == "independence" || event.kind == "teachers") {
            val x = size.width - 27.dp.toPx()
            drawLine(Color(0xFFEE8790).copy(alpha = 0.70f), Offset(x, 0f), Offset(size.width, 17.dp.toPx()), strokeWidth = 3.dp.toPx())
            drawLine(Color.White.copy(alpha = 0.75f), Offset(x, 5.dp.toPx()), Offset(size.width, 22.dp.toPx()), strokeWidth = 2.dp.toPx())
        }
    }
}

@Composable
fun SchoolEventBackdrop(modifier: Modifier = Modifier) {
    LocalSchoolEvent.current ?: return
    Canvas(modifier = modifier) {
        val accent = Color(0xFFE5BE65).copy(alpha = 0.13f)
        // A diamond outline centred 22dp from the right and 46dp down, with half-width s = 34dp
        // and half-height 0.4 × s ≈ 13.6dp.
        val x = size.width - 22.dp.toPx()
        val y = 46.dp.toPx()
        val s = 34.dp.toPx()
        val diamond = Path().apply {
            moveTo(x - s, y)
            lineTo(x, y - s * 0.4f)
            lineTo(x + s, y)
            lineTo(x, y + s * 0.4f)
            close()
        }
        drawPath(diamond, accent, style = Stroke(width = 2.dp.toPx()))
        // Short vertical stroke at 0.6 × s to the right of the centre, starting just below the
        // centre line.
        drawLine(accent, Offset(x + s * 0.6f, y + s * 0.15f), Offset(x + s * 0.6f, y + s * 0.6f), strokeWidth = 2.dp.toPx())
        // Large ring centred on the left edge at 90% of the height.
        drawCircle(
            color = accent,
            radius = 110.dp.toPx(),
            center = Offset(0f, size.height * 0.90f),
            style = Stroke(width = 1.dp.toPx()),
        )
    }
}

@Composable
fun SchoolEventLoginHeader(
    name: String,
    modifier: Modifier = Modifier,
    logo: @Composable () -> Unit,
) {
    // The accent canvas is sized to the whole header and composed first, so it is drawn behind the
    // logo and text.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        SchoolEventAccent(modifier = Modifier.matchParentSize())
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo slot is fixed at 64dp whatever the caller draws.
            Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                logo()
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Both texts use fixed light colours rather than theme colours.
                Text(
                    text = name,
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "Sekolah Contoh Harapan",
                    color = Color(0xFFE2E8FF),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The label is part of the text column, so it appears only when an event is active
                // and otherwise takes no space.
                SchoolEventLabel(modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
fun SchoolEventLabel(
    modifier: Modifier = Modifier,
    color: Color = Color(0xFFFFDF89),
) {
    val event = LocalSchoolEvent.current ?: return
    // Keyed on the event id, so the dialog flag resets to closed when a different event becomes
    // active.
    val showing = remember(event.id) { mutableStateOf(false) }
    // Height of at least 48dp keeps a usable touch target; merged semantics make screen readers
    // announce the row as one button with the label text.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = "${shortLabel(event)}. Lihat pesan perayaan"
            }
            .clickable(
                role = Role.Button,
                onClickLabel = "Lihat pesan perayaan",
                onClick = { showing.value = true },
            ),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EventIllustration(event.kind, Modifier.size(24.dp))
        Text(
            text = shortLabel(event),
            modifier = Modifier.weight(1f),
            color = color,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Small chevron drawn as two lines meeting at 70% of the width, e.g. in a 12dp box it goes
        // from (3.6, 1.8) to (8.4, 6) to (3.6, 10.2) dp.
        Canvas(Modifier.size(12.dp)) {
            val head = Offset(size.width * 0.30f, size.height * 0.15f)
            val bend = Offset(size.width * 0.70f, size.height * 0.50f)
            val tail = Offset(size.width * 0.30f, size.height * 0.85f)
            val stroke = 1.5.dp.toPx()
            drawLine(color, head, bend, strokeWidth = stroke, cap = StrokeCap.Round)
            drawLine(color, bend, tail, strokeWidth = stroke, cap = StrokeCap.Round)
        }
    }
    // The dialog sits outside the Row but inside this composable, so it is tied to this label's
    // state and closes through the same flag.
    if (showing.value) SchoolEventDetails(event, { showing.value = false })
}

@Composable
fun SchoolEventIconButton(modifier: Modifier = Modifier) {
    val event = LocalSchoolEvent.current ?: return
    // Same id-keyed flag as the label, so each button keeps its own open state.
    val showing = remember(event.id) { mutableStateOf(false) }
    IconButton(
        onClick = { showing.value = true },
        modifier = modifier
            .size(52.dp)
            .semantics { contentDescription = "${shortLabel(event)}. Lihat pesan perayaan" },
    ) { EventIllustration(event.kind, Modifier.size(36.dp)) }
    if (showing.value) SchoolEventDetails(event, { showing.value = false })
}

@Composable
fun SchoolEventMenuAccent(modifier: Modifier = Modifier) {
    LocalSchoolEvent.current ?: return
    Canvas(modifier = modifier) {
        // A small plus sign 4dp across, centred 7dp in from the top-right corner.
        val center = Offset(size.width - 7.dp.toPx(), 7.dp.toPx())
        val twinkle = Color(0xFFFFDC83)
        drawLine(
            color = twinkle,
            start = Offset(center.x - 2.dp.toPx(), center.y),
            end = Offset(center.x + 2.dp.toPx(), center.y),
            strokeWidth = 1.5.dp.toPx(),
            cap = StrokeCap.Round,
        )
        drawLine(
            color = twinkle,
            start = Offset(center.x, center.y - 2.dp.toPx()),
            end = Offset(center.x, center.y + 2.dp.toPx()),
            strokeWidth = 1.5.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

@Composable
private fun SchoolEventDetails(event: SchoolEvent, onDismiss: () -> Unit) {
    val context = LocalContext.current.applicationContext
    // Keyed on imageSha and starting at null, so the dialog shows text at once and adds the
    // picture once loaded; when either the path or the hash is missing, the value stays null and
    // no image is shown.
    val image = produceState<ImageBitmap?>(null, event.imageSha) {
        val imagePath = event.imagePath
        val imageSha = event.imageSha
        if (imagePath != null && imageSha != null) {
            // loadEventBitmap runs on the IO dispatcher; whatever it returns, including null,
            // becomes the shown value.
            value = withContext(Dispatchers.IO) {
                loadEventBitmap(context, imageSha, imagePath)
            }
        }
    }
    // Dismissing by tapping outside, pressing back, or pressing the button all call the same
    // onDismiss, which clears the caller's flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Tutup") }
        },
        title = { Text(event.title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                image.value?.let { bitmap ->
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 180.dp),
                    )
                }
                Text(event.tagline, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // Message and footer are shown only when they contain non-blank text; the tagline
                // is always shown.
                if (event.message.isNotBlank()) {
                    Text(event.message, style = MaterialTheme.typography.bodyMedium)
                }
                if (event.footer.isNotBlank()) {
                    Text(event.footer, style = MaterialTheme.typography.labelMedium)
                }
            }
        },
    )
}

@Composable
private fun EventIllustration(kind: String, modifier: Modifier) {
    val accent = Color(0xFFFFD66F)
    val paper = Color.White.copy(alpha = 0.92f)
    Canvas(modifier) {
        // Faint backdrop disc with a radius of 47% of the shorter side, drawn for every kind.
        drawCircle(accent.copy(alpha = 0.10f), radius = size.minDimension * 0.47f)
        when (kind) {
            "ramadan" -> {
                drawCircle(accent, radius = size.width * 0.28f, center = Offset(size.width * 0.48f, size.height * 0.43f))
                drawCircle(Color(0xFF12575D), radius = size.width * 0.25f, center = Offset(size.width * 0.60f, size.height * 0.35f))
            }
            "christmas" -> {
                val tree = Path().apply {
                    moveTo(size.width * 0.50f, size.height * 0.12f)
                    lineTo(size.width * 0.86f, size.height * 0.75f)
                    lineTo(size.width * 0.14f, size.height * 0.75f)
                    close()
                }
                drawPath(tree, accent)
                drawRect(paper, topLeft = Offset(size.width * 0.46f, size.height * 0.75f), size = Size(size.width * 0.08f, size.height * 0.15f))
            }
            "teachers" -> {
                // A diamond board with a rounded cap below it and a short vertical line at the
                // right.
                val board = Path().apply {
                    moveTo(size.width * 0.06f, size.height * 0.35f)
                    lineTo(size.width * 0.50f, size.height * 0.16f)
                    lineTo(size.width * 0.94f, size.height * 0.35f)
                    lineTo(size.width * 0.50f, size.height * 0.54f)
                    close()
                }
                drawPath(board, accent)
                val cap = Path().apply {
                    moveTo(size.width * 0.24f, size.height * 0.49f)
                    lineTo(size.width * 0.50f, size.height * 0.61f)
                    lineTo(size.width * 0.76f, size.height * 0.49f)
                    lineTo(size.width * 0.76f, size.height * 0.69f)
                    quadraticBezierTo(size.width * 0.50f, size.height * 0.86f, size.width * 0.24f, size.height * 0.69f)
                    close()
                }
                drawPath(cap, paper)
                drawLine(accent, Offset(size.width * 0.90f, size.height * 0.39f), Offset(size.width * 0.90f, size.height * 0.72f), strokeWidth = 1.5.dp.toPx())
            }
            else -> {
                val flag = Path().apply {
                    moveTo(size.width * 0.15f, size.height * 0.35f)
                    quadraticBezierTo(size.width * 0.32f, size.height * 0.23f, size.width * 0.50f, size.height * 0.38f)
                    quadraticBezierTo(size.width * 0.68f, size.height * 0.23f, size.width * 0.85f, size.height * 0.35f)
                    lineTo(size.width * 0.85f, size.height * 0.75f)
                    quadraticBezierTo(size.width * 0.68f, size.height * 0.63f, size.width * 0.50f, size.height * 0.78f)
                    quadraticBezierTo(size.width * 0.32f, size.height * 0.63f, size.width * 0.15f, size.height * 0.75f)
                    close()
                }
                drawPath(flag, paper)
                drawLine(accent, Offset(size.width * 0.50f, size.height * 0.38f), Offset(size.width * 0.50f, size.height * 0.76f), strokeWidth = 2.dp.toPx())
                drawCircle(accent, radius = size.width * 0.07f, center = Offset(size.width * 0.50f, size.height * 0.13f))
            }
        }
        // Two small dots in opposite corners, drawn on top of every kind.
        drawCircle(paper, radius = size.width * 0.025f, center = Offset(size.width * 0.89f, size.height * 0.19f))
        drawCircle(accent, radius = size.width * 0.02f, center = Offset(size.width * 0.15f, size.height * 0.88f))
    }
}

internal val eventKinds = setOf("teachers", "independence", "ramadan", "christmas", "newyear", "custom")

/**
 * Kinds without a fixed label, including "custom" and unknown kinds, show the event's own title.
 */
private fun shortLabel(event: SchoolEvent): String = when (event.kind) {
    "teachers" -> "Hari Guru Nasional"
    "independence" -> "Hari Kemerdekaan"
    "ramadan" -> "Ramadan & Idulfitri"
    "christmas" -> "Selamat Natal"
    "newyear" -> "Tahun Baru"
    else -> event.title
}

/**
 * Maps an event icon key to the suffix of a launcher alias class name; mapOf keeps insertion
 * order, so "Standard" is the first component built from it below.
 */
internal val iconNames = mapOf(
    "standard" to "Standard",
    "teachers" to "Teachers",
    "independence" to "Independence",
    "ramadan" to "Ramadan",
    "christmas" to "Christmas",
    "newyear" to "Newyear",
    "custom" to "Custom",
)

// Enables the launcher alias for the selected icon and disables all other aliases.
internal fun applyEventIcon(context: Context, selected: String) {
    // For example, "ramadan" maps to target "Ramadan" and the component
    // "<package>.launcher.Ramadan"; an unknown key falls back to "Standard".
    val packageManager = context.packageManager
    val target = iconNames[selected] ?: "Standard"
    val components = iconNames.values.map {
        ComponentName(context.packageName, "${context.packageName}.launcher.$it")
    }
    // The target always comes from the map values, so exactly one component matches and first()
    // does not throw.
    val wanted = components.first { it.className.endsWith(".$target") }
    // If the package manager cannot resolve any of the aliases, even as disabled components, the
    // method returns without changing anything.
    if (!components.all {
            runCatching { packageManager.getActivityInfo(it, PackageManager.GET_DISABLED_COMPONENTS) }.isSuccess
        }
    ) return
    // Desired end state: only the selected alias is enabled and every other alias is disabled.
    val expected = { component: ComponentName ->
        if (component == wanted) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
    }
    // Skips all writes when every alias already has its expected state, so repeated calls with the
    // same icon cost only these reads.
    if (components.all { packageManager.getComponentEnabledSetting(it) == expected(it) }) return
    runCatching {
        // On API 33 and later, all states are applied in one batched call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.setComponentEnabledSettings(
                components.map {
                    PackageManager.ComponentEnabledSetting(it, expected(it), PackageManager.DONT_KILL_APP)
                }
            )
        } else {
            // On older versions the wanted alias is enabled before the others are disabled, so at
            // every step at least one launcher alias stays enabled.
            packageManager.setComponentEnabledSetting(
                wanted,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            components.filter { it != wanted }.forEach {
                packageManager.setComponentEnabledSetting(
                    it,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
        }
    }.onFailure {
        // Keep at least the standard launcher entry available.
        runCatching {
            // If switching fails, the first component, the "Standard" alias, is re-enabled; a
            // failure here is ignored as well.
            packageManager.setComponentEnabledSetting(
                components.first(),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}
