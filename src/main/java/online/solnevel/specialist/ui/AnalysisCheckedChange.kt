/*
 * Stores one analysis's checkbox result in the shared checked map, keyed by that analysis's id.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import online.solnevel.specialist.net.AnalysisItem

private class AnalysisCheckedChange(
    private val analysisChecked: SnapshotStateMap<Int, Boolean>,
    private val a: AnalysisItem,
) {
    fun invoke(v: Boolean) {
        analysisChecked[a.id] = v
    }
}
