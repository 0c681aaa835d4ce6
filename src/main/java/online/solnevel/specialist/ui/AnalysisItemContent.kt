/*
 * Draws one analysis as a row holding a checkbox and the analysis name, with the checked flag kept
 * in a snapshot map keyed by analysis id.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import online.solnevel.specialist.net.AnalysisItem

private class AnalysisItemContent(
    private val items: List<AnalysisItem>,
    private val selected: SnapshotStateMap<Int, Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        // The index must fall within items, or the lookup throws.
        val item = items[i]
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = selected[item.id] == true,
                onCheckedChange = { checked -> selected[item.id] = checked },
            )
            Text(item.name)
        }
    }
}
