/*
 * Serializable result holding a success flag and promo code; fields missing from decoded input
 * keep their defaults.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class RecommendResult(val ok: Boolean = false, val promo_code: String = "")
