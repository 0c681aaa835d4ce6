/*
 * Holds one chat group decoded with kotlinx.serialization; every field but id has a default, so
 * input lacking them still decodes.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys as written, so renaming one changes the expected
 * key.
 */
@Serializable
data class ChatGroup(
    val id: Int,
    val title: String = "",
    val owner_id: Int = 0,
    val owner_name: String = "",
    val members_count: Int = 0,
    val created_at: String = "",
    val last_message_at: String? = null,
)
