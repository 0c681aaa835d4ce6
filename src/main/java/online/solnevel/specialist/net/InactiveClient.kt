/*
 * Serializable client record with inactivity details; only client_id is required when decoding.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class InactiveClient(
    val client_id: Int,
    val full_name: String = "",
    val last_activity: String? = null,
    val days_inactive: Int? = null,
    val first_name: String? = null,
    val last_name: String? = null,
)
