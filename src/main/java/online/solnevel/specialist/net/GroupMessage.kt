/*
 * Serializable group message; decoding requires only id, and attachment_path stays null when none
 * is sent.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class GroupMessage(
    val id: Int,
    val group_id: Int = 0,
    val sender_id: Int = 0,
    val content: String = "",
    val attachment_path: String? = null,
    val created_at: String = "",
    val sender_name: String = "",
)
