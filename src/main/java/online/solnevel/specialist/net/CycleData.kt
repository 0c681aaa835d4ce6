/*
 * Serializable wrapper whose status falls back to an empty CycleStatus when that key is absent.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class CycleData(
    val status: CycleStatus = CycleStatus(),
)
