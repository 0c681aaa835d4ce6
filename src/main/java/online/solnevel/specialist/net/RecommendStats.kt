/*
 * Serializable counts and a revenue total; any field missing from decoded input keeps its zero
 * default.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class RecommendStats(
    val sent: Int = 0, val converted: Int = 0, val revenue: Double = 0.0,
    val pending_total: Int = 0, val expiring_soon: Int = 0,
)
