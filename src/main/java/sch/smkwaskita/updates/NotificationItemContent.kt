/*
 * Draws one card per lazy-list index from items. Each card shows a label made of the category and
 * the read status, then the notice's title and body, and an "Buka" button. The button's handler
 * comes from noticeClick and is given the shared busy, rows and problem states. The button stays
 * disabled while busy is true, so only one action can run at a time.
 */
package sch.smkwaskita.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class NotificationItemContent(
    private val items: List<SchoolNotice>,
    private val scope: CoroutineScope,
    private val api: (String, JSONObject?) -> JSONObject,
    private val onClose: () -> Unit,
    private val onOpen: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val rows: MutableState<List<SchoolNotice>>,
    private val problem: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or List.get throws IndexOutOfBoundsException.
        val notice = items[index]
        Card {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val category = noticeCategories.getValue(notice.category)
                // The status is appended to the category label. For example, an unread notice in
                // category "X" shows "X · Baru".
                val status = if (notice.read) " · Sudah dibaca" else " · Baru"
                Text(
                    text = category + status,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(notice.title, style = MaterialTheme.typography.titleMedium)
                Text(notice.body, style = MaterialTheme.typography.bodyMedium)
                // The handler is cached across recompositions and rebuilt only when scope, api,
                // notice, onClose or onOpen changes. busy, rows and problem are not keys.
                val onClick = remember(scope, api, notice, onClose, onOpen) {
                    noticeClick(scope, onClose, onOpen, notice, busy, api, rows, problem)
                }
                // Reading busy.value here makes the button recompose and toggle its enabled state
                // whenever busy changes.
                TextButton(
                    onClick = onClick,
                    enabled = !busy.value,
                ) { Text("Buka") }
            }
        }
    }
}
