package online.solnevel.specialist.ui

import online.solnevel.specialist.net.LabMarker

// Lab-panel editing row: a marker with its value and reference range.
// A null [marker] is a row without a marker.
internal data class PanelRow(
    val marker: LabMarker? = null,
    val value: String = "",
    val refLow: String = "",
    val refHigh: String = "",
)
