/*
 * Holds one lab measurement for a marker: a numeric or text value, unit, reference range bounds
 * and labels, category and date.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any key; a missing numeric
 * value or bound stays null.
 */
@Serializable
data class LabResult(
    val id: Int = 0,
    val marker_id: Int = 0,
    val value: Double? = null,
    val text_value: String = "",
    val unit: String = "",
    val ref_low: Double? = null,
    val ref_high: Double? = null,
    val ref_display: String = "",
    val ref_label: String = "",
    val marker_name: String = "",
    val category: String = "",
    val date: String = "",
)
