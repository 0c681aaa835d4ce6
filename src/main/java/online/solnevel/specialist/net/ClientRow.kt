/*
 * Serializable client record: only id is required, missing text fields decode as empty strings,
 * and a missing avatar_path decodes as null.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class ClientRow(
    val id: Int,
    val email: String = "",
    val phone: String = "",
    val full_name: String = "",
    val created_at: String = "",
    val assigned_at: String = "",
    val username: String = "",
    val avatar_path: String? = null,
)
