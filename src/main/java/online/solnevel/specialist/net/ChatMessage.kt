/*
 * Serializable chat message whose snake_case property names serve directly as its serialized keys.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: Int,
    val sender_id: Int = 0,
    val recipient_id: Int = 0,
    val content: String = "",
    val attachment_path: String? = null,
    val created_at: String = "",
    val read_at: String? = null,
    val sender_name: String = "",
)
