/*
 * One notification for kotlinx serialization; every field except id has a default, so input
 * missing those keys still decodes.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class NotificationRow(
    val id: Int,
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val is_read: Boolean = false,
    val created_at: String = "",
)
