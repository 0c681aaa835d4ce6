/*
 * Serializable earnings model; every property has a default, so a payload missing any key still
 * decodes.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class Earnings(
    val summary: EarnSummary = EarnSummary(),
    val items: List<EarnItem> = emptyList(),
    val payouts: List<Payout> = emptyList(),
    val crm_access: CrmAccess = CrmAccess(),
)
