package sch.smkwaskita.cbt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

import sch.smkwaskita.updates.DemoModeNotice
import sch.smkwaskita.updates.NotificationButton
import sch.smkwaskita.updates.SchoolEventBackdrop

@Composable
fun LoginScreen(state: LoginState, enabled: Boolean, onLogin: (String, String) -> Unit, onLogout: () -> Unit, onRefresh: () -> Unit = {}, onMore: () -> Unit = {}, onDetail: (String) -> Unit = {}, onBack: () -> Unit = {}, onExam: (Exam, String) -> Unit = {_,_ ->}, onCredential: (Boolean) -> Unit = {}, notificationApi: ((String, JSONObject) -> JSONObject)? = null, recoverySummary: (@Composable () -> Unit)? = null) {
    var showAccountSheet by remember { mutableStateOf(false) }
    var showAlert by remember { mutableStateOf(false) }
    WaskitaTheme {
        Surface(Modifier.fillMaxSize(), color = Waskita.paper) {
            // The backdrops are drawn first so the content below sits on top of them, and only
            // while logged out.
            if (!state.connected) {
                ExamLoginBackdrop()
                SchoolEventBackdrop(Modifier.fillMaxSize())
            }
            // The detail screen needs both a connection and a selected exam; otherwise the home or
            // login column shows.
            if (state.connected && state.selected != null) {
                ExamDetailScreen(state, onBack, { showAccountSheet = true }, { onDetail(state.selected.id) }, onExam, recoverySummary = recoverySummary)
            } else {
                // Insets, IME padding and scrolling keep the login fields reachable while the
                // keyboard is open.
                Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Column(Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        DemoModeNotice()
                        // matches() needs the whole path to fit, so only "exams/" plus 1 to 20
                        // digits with no leading zero opens a detail. "exams/42" calls
                        // onDetail("42"); "exams/042" or "exams/42/x" goes to onBack.
                        if (state.connected) WaskitaBrand(if (state.student != null && notificationApi != null) { { NotificationButton(notificationApi, { path -> if (path.matches(Regex("exams/[1-9][0-9]{0,19}"))) onDetail(path.substringAfter('/')) else onBack() }, studentId = state.student.id) {} } } else null, { showAccountSheet = true })
                        if (state.connected && recoverySummary != null) {
                            Spacer(Modifier.height(12.dp))
                            recoverySummary()
                        }
                        if (state.connected) StudentHome(state, onRefresh, onMore, onDetail, onBack, { showAlert = true }, onExam)
                        else NativeLoginForm(state, enabled, onLogin, onCredential)
                    }
                }
            }
        }
        // The sheet's logout action closes the sheet and opens the confirmation dialog, so logout
        // is never triggered from the sheet directly.
        if (showAccountSheet) AccountSheet(state.student, state.busy, { showAccountSheet = false }, { showAccountSheet = false; showAlert = true })
        // onLogout runs only from the confirm button; dismissing or cancelling just hides the
        // dialog.
        if (showAlert) AlertDialog(onDismissRequest = { showAlert = false }, confirmButton = { TextButton({ showAlert = false; onLogout() }, colors = ButtonDefaults.textButtonColors(contentColor = Waskita.red)) { Text("Logout") } }, dismissButton = { TextButton({ showAlert = false }) { Text("Cancel") } }, title = { Text("Logout akun?") }, text = { Text("Token tersimpan di device ini akan dihapus. Login ulang menggunakan username dan tanggal lahir.") })
    }
}
