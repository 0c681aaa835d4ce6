/*
 * Renders one assignment in a lazy list as an elevated card with a 10 dp gap below it.
 * AssignmentRowItem looks up the row's type metadata once and passes it, with the row and the
 * delete callback, into PlansScreenCard, which lays out the icon, the text column and the delete
 * button. The card keeps no state, and deleting is left entirely to the onDelete callback the
 * caller supplies.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.solnevel.specialist.net.AssignmentRow

// One entry of the plans list: the assignment card followed by a spacer.
@Composable
internal fun LazyItemScope.AssignmentRowItem(row: AssignmentRow, onDelete: (AssignmentRow) -> Unit) {
    // The lookup can give null: an assignment_type with no entry hides the icon and leaves every
    // type label below empty.
    val typeMeta = TYPE_META[row.assignment_type]
    ElevatedCard(Modifier.fillMaxWidth()) {
        PlansScreenCard(typeMeta, row, onDelete)
    }
    Spacer(Modifier.height(10.dp))
}

// The type's icon and label, title, client, due date and a preview of the data; the bin asks to delete.
@Composable
private fun PlansScreenCard(typeMeta: Pair<String, ImageVector>?, row: AssignmentRow, onDelete: (AssignmentRow) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Top) {
        typeMeta?.let { Icon(it.second, contentDescription = it.first, tint = Green) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // A blank title falls back to the type label, so the line is empty only when that
            // label is missing too.
            Text(row.title.ifBlank { typeMeta?.first.orEmpty() }, fontWeight = FontWeight.SemiBold)
            MutedText("${typeMeta?.first.orEmpty()} · ${row.client_name}")
            // A null or blank due date hides this line, and a longer value keeps only its first
            // ten characters.
            row.due_date?.takeIf { it.isNotBlank() }?.let { MutedText("Срок: ${it.take(10)}") }
            assignmentSummary(row).takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2) }
        }
        // This only hands the row upward, and any removal happens wherever onDelete leads.
        IconButton(onClick = { onDelete(row) }) {
            Icon(Icons.Filled.DeleteOutline, contentDescription = "Удалить", tint = Danger)
        }
    }
}
