/*
 * Builds the student's exam home screen from a LoginState and sends every user action back through
 * the callbacks, so the screen holds no exam data of its own. The only local state is the selected
 * filter tab. The loaded exams feed the hero counters, the filter chips, a featured exam card and
 * a list of the remaining exams, in that order down the screen. schedule turns the exams' start
 * timestamps into Jakarta local time for display.
 */
package sch.smkwaskita.cbt

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import sch.smkwaskita.updates.LocalSchoolEvent
import sch.smkwaskita.updates.SchoolEventLabel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun StudentHome(
    state: LoginState,
    onRefresh: () -> Unit,
    onMore: () -> Unit,
    onDetail: (String) -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onExam: (Exam, String?) -> Unit={_,_->}
) {
    // The handler is enabled only while an exam is selected. During busy it still takes the back
    // press but does nothing, so the user cannot leave mid-request.
    BackHandler(enabled = state.selected != null) { if (!state.busy) onBack() }
    Spacer(Modifier.height(24.dp))
    // The hero appears only when nothing is selected. The rest of the screen renders whether or
    // not an exam is selected.
    if (state.selected == null) WaskitaHero(rich = true) {
        val event = LocalSchoolEvent.current
        // When a school event is provided, its label replaces the default pill and also hides the
        // encouragement line below, because both branches test the same event value.
        if (event != null) SchoolEventLabel(Modifier.fillMaxWidth())
        else CbtPill("RUANG UJIAN SISWA", tone = Waskita.gold, fill = Color.White.copy(alpha = .1f))
        Text(state.student?.let { "Halo, ${it.name}" } ?: "Akun sekolah", color = Color.White, style = MaterialTheme.typography.headlineSmall)
        state.student?.let { Text("${it.className} · ${it.year}", color = Color(0xFFD6E1FF), style = MaterialTheme.typography.bodyMedium) }
        if (event == null) Text("Siapkan dirimu. Kerjakan dengan tenang.", color = Color(0xFFD6E1FF), style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each counter runs over all loaded exams, not the filtered ones. It uses the same
            // predicate as the matching chip at the filter step, so a counter equals that tab's
            // result size. For example, exams with statuses not_open, closed and archived give
            // Akan datang 1 and Riwayat 2.
            listOf("Siap" to state.exams.count { it.canEnter() }, "Akan datang" to state.exams.count { it.status == "not_open" }, "Riwayat" to state.exams.count { it.status in setOf("closed", "archived") }).forEach { (label, count) ->
                Surface(Modifier.weight(1f), shape = RoundedCornerShape(16.dp), color = Color.White.copy(alpha = .11f)) {
                    Column(
                        Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(count.toString(), color = Color.White, style = MaterialTheme.typography.headlineSmall)
                        Text(label, color = Color(0xFFD6E1FF), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        // A non-null next marks that more schedules can be loaded, so this caption warns that the
        // counters cover only the exams fetched so far.
        if (state.next != null) Text("Ringkasan jadwal yang sudah dimuat", color = Color(0xFFD6E1FF), style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(20.dp))
    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Any message is shown as a warning and also suppresses the empty-state card further down.
    state.status?.let { CbtNotice(it, tone = NoticeTone.Warning); Spacer(Modifier.height(12.dp)) }
    // The tab value must match the chip labels and the when branches of the filter character for
    // character. A label that matches no branch falls through to showing every exam.
    var tab by remember { mutableStateOf("Semua") }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Ujian saya", Modifier.weight(1f).padding(end = 8.dp), style = MaterialTheme.typography.titleLarge)
        OutlinedButton(onRefresh, enabled = !state.busy, shape = RoundedCornerShape(14.dp), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)) {
            AutoSizeText("Muat ulang", maxLines = 1)
        }
    }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf("Semua", "Siap", "Periksa akses", "Akan datang", "Riwayat").forEach { filter -> FilterChip(selected = tab == filter, onClick = { tab = filter }, label = { Text(filter) }) } }
    val filtered = state.exams.filter {
        when (tab) {
            "Siap" -> it.canEnter()
            "Periksa akses" -> it.needsAccessCheck()
            "Akan datang" -> it.status == "not_open"
            "Riwayat" -> it.status in setOf("closed", "archived")
            else -> true
        }
    }
    // The empty card needs all four conditions. This keeps it hidden while loading, when an error
    // message already explains the empty list, or before a student is known.
    if (filtered.isEmpty() && !state.busy && state.status == null && state.student != null) Card(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.fillMaxWidth().padding(28.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The empty Row padded by 20dp on each side draws a 40dp tinted square as a
            // placeholder graphic.
            Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFFEDF2FF)) { Row(Modifier.padding(20.dp)) {} }
            // The heading tells apart "nothing loaded at all" from "the current tab filtered
            // everything out".
            Text(if (state.exams.isEmpty()) "Belum ada jadwal ujian" else "Belum ada ujian pada kategori ini", style = MaterialTheme.typography.titleMedium)
            Text("Jadwal yang tersedia untuk kelas dan akun Anda akan muncul di sini.", color = Waskita.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // In-progress first, then open, then not yet open, then the rest
    val visible = filtered.sortedBy { when (it.status) { "in_progress" -> 0; "available" -> 1; "not_open" -> 2; else -> 3 } }
    // The sort runs first, so an in_progress exam that can be entered wins over an available one.
    // sortedBy is stable, so exams of equal rank keep their loaded order.
    val next = visible.firstOrNull { it.canEnter() }
    next?.let { exam ->
        Spacer(Modifier.height(12.dp))
        CbtPanel(title = if (exam.status == "in_progress") "Lanjutkan pengerjaan" else "Siap untuk dikerjakan", icon = "book") {
            CbtPill(examKind(exam))
            Text(exam.title, style = MaterialTheme.typography.titleLarge)
            Text("${exam.className} · ${schedule(exam.startsAt)}", color = Waskita.muted, style = MaterialTheme.typography.bodySmall)
            Button( { onDetail(exam.id) }, Modifier.fillMaxWidth().heightIn(min = 50.dp), enabled = !state.busy, shape = RoundedCornerShape(16.dp)) { AutoSizeText("Buka detail ujian", maxLines = 1) }
        }
    }
    // Filtering by id keeps the featured exam from appearing twice. When no exam can be entered,
    // next is null and every visible exam lands here under the "Daftar ujian" title.
    val rest = visible.filter { it.id != next?.id }
    if (rest.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        CbtPanel(title = if (next == null) "Daftar ujian" else "Jadwal lainnya", icon = "calendar") {
            rest.forEachIndexed { index, exam ->
                if (index > 0) HorizontalDivider(color = Waskita.line)
                Surface(onClick = { onDetail(exam.id) }, enabled = !state.busy, shape = RoundedCornerShape(14.dp), color = Color.White) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The access-check state takes priority over not_open for both icon and
                        // tone. The pill at the status line and the notice below follow the same
                        // order.
                        CbtIcon(if (exam.needsAccessCheck()) "lock" else if (exam.status == "not_open") "calendar" else "check", tint = if (exam.needsAccessCheck()) Waskita.amber else Waskita.blue)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                            Text(exam.title, style = MaterialTheme.typography.titleMedium)
                            Text(schedule(exam.startsAt), color = Waskita.muted, style = MaterialTheme.typography.bodySmall)
                            CbtPill(examStatus(exam), tone = if (exam.needsAccessCheck()) Waskita.amber else if (exam.status == "not_open") Waskita.blue else Waskita.muted)
                            // If the exam has no accessNotice of its own, a fixed instruction to
                            // ask the teacher is shown instead.
                            if (exam.needsAccessCheck()) Text(exam.accessNotice ?: "Akses APK belum tersedia. Minta guru memeriksa pembagian peserta.", color = Waskita.amber, style = MaterialTheme.typography.bodySmall)
                        }
                        CbtIcon("arrow", modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
    // The button appears only while next is non-null, so it disappears once onMore has loaded the
    // last page.
    if (state.next != null) OutlinedButton(onMore, Modifier.fillMaxWidth().padding(top = 12.dp), enabled = !state.busy) {
        AutoSizeText("Tampilkan jadwal lainnya", maxLines = 1)
    }
    Spacer(Modifier.height(24.dp))
    WaskitaFooter()
}

/**
 * Parses an ISO-8601 instant, such as one ending in Z, and prints it in Asia/Jakarta time with
 * Indonesian month names. For example, 01:00 UTC becomes 08.00 WIB. A null value shows "Belum
 * ditentukan". A malformed string makes Instant.parse throw rather than fall back to that text.
 */
fun schedule(value: String?): String = value
    ?.let { DateTimeFormatter.ofPattern("d MMM yyyy, HH.mm 'WIB'", Locale.forLanguageTag("id-ID")).withZone(ZoneId.of("Asia/Jakarta")).format(Instant.parse(it)) }
    ?: "Belum ditentukan"
