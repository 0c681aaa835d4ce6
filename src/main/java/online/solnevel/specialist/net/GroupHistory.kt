/*
 * Serializable bundle of a message list, an optional GroupBrief and an Int me, each with a
 * default.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class GroupHistory(
    val messages: List<GroupMessage> = emptyList(),
    val group: GroupBrief? = null,
    val me: Int = 0
)
