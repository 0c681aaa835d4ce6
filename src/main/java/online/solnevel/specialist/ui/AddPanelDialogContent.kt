/*
 * Renders a full-screen form whose state all lives in holders owned by the caller: the date, lab
 * name, marker list, error text, busy flag and a snapshot list of rows. Edits recompose the form
 * and last as long as the caller keeps those holders. Each row is edited by swapping its list
 * element for a modified copy. Saving is enabled once at least one row has a chosen marker and a
 * numeric value. It hands those rows to saveLabPanel on the given scope, which shares the same
 * error and busy holders.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.LabMarker

// Body of the "new lab panel" dialog: date, lab name, editable marker rows and the save button.
@Composable
internal fun AddPanelDialogContent(
    onDismiss: () -> Unit, rows: SnapshotStateList<PanelRow>, date: MutableState<String>,
    labName: MutableState<String>, markers: MutableState<List<LabMarker>>, error: MutableState<String>,
    scope: CoroutineScope, cid: Int, onSaved: (Int) -> Unit, busy: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar("Новая сдача", onDismiss)
        // weight(1f) gives the scrolling body only the height left over, so the save box below
        // stays on screen however many rows there are.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(Spacing.lg)) {
            DateField("Дата сдачи", date.value, { date.value = it }, Modifier.fillMaxWidth())
            Spacer(Modifier.height(Spacing.sm))
            OutlinedTextField(value = labName.value, onValueChange = { labName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Лаборатория") }, singleLine = true, shape = FieldShape)
            Spacer(Modifier.height(Spacing.md))
            // Each row's callbacks capture its index i and the row value from this pass, so a
            // write replaces whatever element sits at position i.
            rows.forEachIndexed { i, row ->
                Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Assigning a copy to rows[i] replaces the element, and the snapshot list
                    // records that change and triggers recomposition.
                    MarkerPicker(markers.value, row.marker, { rows[i] = row.copy(marker = it) }, Modifier.weight(1.6f))
                    Spacer(Modifier.width(6.dp))
                    // Without a marker, or with a blank unit, the value field is labelled
                    // "Значение" instead of the marker's unit.
                    val unit = row.marker?.unit?.takeIf { it.isNotBlank() } ?: "Значение"
                    NumberField(unit, row.value, { rows[i] = row.copy(value = it) }, Modifier.weight(1f))
                    // Removing the only row puts back a blank one, so the form never ends up with
                    // zero rows to fill in.
                    IconButton(onClick = { rows.removeAt(i); if (rows.isEmpty()) rows.add(PanelRow()) }) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
                // Reference bounds can be entered only once a marker is chosen for that row.
                if (row.marker != null) {
                    Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        NumberField("Референс от", row.refLow, { rows[i] = row.copy(refLow = it) }, Modifier.weight(1f))
                        NumberField("до", row.refHigh, { rows[i] = row.copy(refHigh = it) }, Modifier.weight(1f))
                        Spacer(Modifier.width(42.dp))
                    }
                }
            }
            TextButton(onClick = { rows.add(PanelRow()) }) { Text("+ Показатель") }
            MutedText("Перенесите референс с бланка лаборатории. Если его нет — сохранится справочный, с пометкой «справочно».")
            if (error.value.isNotBlank()) Text(error.value, color = Danger, fontSize = 13.sp)
        }
        Box(Modifier.padding(Spacing.lg)) {
            // Only rows whose value parses as a Double count. For example, "5.2" counts, while
            // "5,2" and "" do not, and the button shows how many rows count.
            val filled = rows.filter { it.marker != null && it.value.toDoubleOrNull() != null }
            // Rows that don't count are left out of the save. The busy flag is set and the old
            // error is cleared before the coroutine starts.
            PrimaryButton("Сохранить (${filled.size})", enabled = filled.isNotEmpty(), loading = busy.value, onClick = {
                busy.value = true; error.value = ""
                scope.launch { saveLabPanel(cid, filled, date, labName, onSaved, error, busy) }
            })
        }
    }
}
