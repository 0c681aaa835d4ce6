/*
 * Serializable record of a lab panel, carrying its list of LabResult entries.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as zero, empty text or an
 * empty list.
 */
@Serializable
data class LabPanel(
    val id: Int = 0,
    val date: String = "",
    val lab_name: String = "",
    val comment: String = "",
    val visibility: String = "",
    val results: List<LabResult> = emptyList(),
)
