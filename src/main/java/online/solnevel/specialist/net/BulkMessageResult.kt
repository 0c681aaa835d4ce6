/*
 * Bulk-send outcome decoded from JSON; missing fields default to false and zero.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class BulkMessageResult(
    val ok: Boolean = false,
    val sent: Int = 0,
)
