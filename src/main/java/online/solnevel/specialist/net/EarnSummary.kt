/*
 * Serializable earnings totals; every field defaults to zero when its key is absent.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class EarnSummary(
    val pending: Double = 0.0,
    val paid: Double = 0.0,
    val commission_total: Double = 0.0,
    val commission_pct: Double = 0.0
)
