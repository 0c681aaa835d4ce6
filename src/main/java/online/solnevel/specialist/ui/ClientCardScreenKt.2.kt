package online.solnevel.specialist.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.LicenseStatus
import online.solnevel.specialist.net.MedicalRecord
import online.solnevel.specialist.net.User

/** Вкладка записей клиента: загружает записи и открывает редактор выбранной. */
@Composable
private fun RecordsTabView(
    cid: Int,
    user: User,
    showBanner: Boolean,
    canPractice: Boolean,
    status: LicenseStatus,
) {
    // null means not loaded yet and shows the skeleton; a failed load sets an empty list instead,
    // so the skeleton never stays up after an error.
    var recs by remember { mutableStateOf<List<MedicalRecord>?>(null) }
    var selected by remember { mutableStateOf<MedicalRecord?>(null) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // При ошибке список очищается, а текст ошибки показывается вместо него.
    suspend fun reload() {
        val result = runCatching { ApiCrm.records(cid) }
        result.onSuccess {
            recs = it
            error = ""
        }.onFailure {
            recs = emptyList()
            error = it.message ?: "Ошибка"
        }
    }
    // Reloads whenever cid changes, but recs is not reset, so the previous client's list stays
    // visible until the new request finishes.
    LaunchedEffect(cid) { reload() }

    // Returns from the composable early while loading, so the editor below is not shown until a
    // list exists.
    val list = recs ?: run {
        SkeletonList()
        return
    }
    LazyColumn(contentPadding = PaddingValues(Spacing.lg)) {
        if (showBanner) {
            item { HintBannerCard(GateText.canPracticeBody(canPractice, status)) }
        } else {
            item { FeatureNoticeCard() }
        }
        if (error.isNotBlank()) {
            item { EmptyStateCard(error) }
        }
        // The "no records" card appears only when there is no error, so an empty list after a
        // failure shows just the error card.
        if (list.isEmpty() && error.isBlank()) {
            item { EmptyStateCard("Записей пока нет.") }
        }
        items(list.size) { i ->
            val r = list[i]
            Card(
                border = if (i == 0) BorderStroke(2.dp, BrandDark) else null,
                modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.sm),
            ) {
                // Rows cannot be opened while the banner is shown.
                Column(Modifier.clickable(enabled = !showBanner) { selected = r }.padding(Spacing.lg)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Description,
                            contentDescription = null,
                            tint = BrandPrimary,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        // Numbers count down from the list size: with 3 records the rows read #3,
                        // #2, #1.
                        Text("Прием #${list.size - i}", fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(8.dp))
                    AssistChip(
                        onClick = {},
                        label = { Text(r.endedAt?.take(16)?.replace("T", " ") ?: "без даты") },
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Цель запроса: ${r.goal ?: "—"}", color = InkSoft)
                    Text("Исход: ${r.outcome ?: "ведение продолжается"}", color = InkSoft)
                    Text("Статус: ${AppMaps.recordStatus(r.status)}", color = InkSoft)
                }
            }
        }
    }
    // After a save the editor closes first, then the list reloads in the remembered scope.
    selected?.let { rec ->
        RecordEditor(cid, rec, canPractice, onDismiss = { selected = null }, onSaved = {
            selected = null
            scope.launch { reload() }
        })
    }
}
