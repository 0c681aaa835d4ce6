/*
 * Serializable feature flags where video stays enabled unless the payload sets it to false.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class Features(
    val video: Boolean = true,
)
