/*
 * Renders the end of a sport-activity section inside a lazy list item: a button that appends a new
 * SportRow to the shared snapshot list, then a muted disclaimer note and a small gap.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class AddSportRowItem(
    private val sportRows: SnapshotStateList<SportRow>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Each tap adds one default SportRow. Because the list is snapshot state, readers of it
        // recompose, and nothing stops identical rows from piling up.
        TextButton(onClick = { sportRows.add(SportRow()) }) { Text("+ Спорт. активность") }
        Text(
            "Спортивное питание и БАД — не лекарства. При хронических заболеваниях клиенту стоит согласовать их с врачом.",
            color = MaterialTheme.colorScheme.outline,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
    }
}
