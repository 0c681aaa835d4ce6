/*
 * Serializable count payload; a response without a count field decodes with count 0.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class CountResponse(val count: Int = 0)
