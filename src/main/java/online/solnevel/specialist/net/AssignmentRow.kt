/*
 * Describes one assignment record decoded from JSON with kotlinx.serialization, keeping its
 * free-form data as a raw JsonObject.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id is required; any absent field takes its declared default.
 */
@Serializable
data class AssignmentRow(
    val id: Int,
    val client_id: Int = 0,
    val assignment_type: String = "",
    val title: String = "",
    val data: JsonObject = JsonObject(emptyMap()),
    val created_at: String = "",
    val completed_at: String? = null,
    val due_date: String? = "",
    val client_name: String = "",
)
