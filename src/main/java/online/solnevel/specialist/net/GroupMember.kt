/*
 * Serializable group member; absent name, role or type fields decode as empty strings.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class GroupMember(
    val id: Int,
    val full_name: String = "",
    val role: String = "",
    val specialist_type: String = "",
)
