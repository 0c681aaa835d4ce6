/*
 * Serializable care-team member record whose defaulted fields let decoding succeed when keys are
 * absent.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Snake_case property names serve unchanged as the serialized key names.
 */
@Serializable
data class CareMember(
    val specialist_id: Int = 0,
    val role: String = "",
    val revenue_share: Double = 0.0,
    val full_name: String = "",
    val specialist_type: String = "",
)
