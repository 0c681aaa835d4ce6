/*
 * Serializable group summary whose fields all have defaults, so JSON that omits a key still
 * decodes.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class GroupBrief(
    val id: Int = 0,
    val title: String = "",
    val owner_id: Int = 0
)
