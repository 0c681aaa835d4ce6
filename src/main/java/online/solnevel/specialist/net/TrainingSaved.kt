/*
 * Serializable payload with a single integer field created, which decodes to zero when absent.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class TrainingSaved(val created: Int = 0)
