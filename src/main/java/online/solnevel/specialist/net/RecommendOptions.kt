/*
 * Two serializable flags, trainer and doctor, that default to false when absent from decoded
 * input.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class RecommendOptions(
    val trainer: Boolean = false,
    val doctor: Boolean = false,
)
