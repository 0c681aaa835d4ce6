package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Одно упражнение дня тренировки; numbers the specialist left empty stay null.
 */
@Serializable
data class WorkoutSet(
    val name: String = "",
    val weight: Double? = null,
    val reps: Int? = null,
    val sets: Int? = null,
)
