/*
 * Serializable workout day with its sets; missing fields default to empty or zero.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class WorkoutDay(
    val date: String = "",
    val items: List<WorkoutSet> = emptyList(),
    val volume: Double = 0.0,
)
