/*
 * Renders one client as a checkbox row with the full name; ticking toggles the client's id in a
 * selection list that the caller owns and reads.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.specialist.net.ClientRow

@Composable
fun LazyItemScope.ClientRowItem(items: List<ClientRow>, index: Int, selected: SnapshotStateList<Int>) {
    // The index must lie within items, or the lookup throws before anything is drawn.
    val c = items[index]
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading the snapshot list during composition makes the row redraw when the selection
        // changes anywhere.
        val isSelected = selected.contains(c.id)
        // The toggle checks the list again instead of trusting the callback value, so this path
        // never adds the same id twice.
        Checkbox(checked = isSelected, onCheckedChange = {
            if (selected.contains(c.id)) selected.remove(c.id) else selected.add(c.id)
        })
        Text(text = c.full_name, style = MaterialTheme.typography.bodyMedium)
    }
}
