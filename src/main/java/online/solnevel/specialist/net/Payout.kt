/*
 * Holds one payout record for kotlinx.serialization; every field has a default, so a missing key
 * decodes as zero, empty text or null.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are used as the serialized keys as written, because no field
 * renames them.
 */
@Serializable
data class Payout(
    val id: Int = 0,
    val amount: Double = 0.0,
    val status: String = "",
    val method: String = "",
    val note: String = "",
    val period_from: String? = null,
    val period_to: String? = null,
    val paid_at: String? = null,
    val created_at: String = "",
)
