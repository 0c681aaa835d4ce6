/*
 * Callback that stores a boolean under one row's id in a snapshot state map, so readers of that
 * map recompose.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import online.solnevel.specialist.net.ClientRow

internal class RowSelectionToggle(
    private val selected: SnapshotStateMap<Int, Boolean>,
    private val row: ClientRow,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected[row.id] = checked
    }
}
