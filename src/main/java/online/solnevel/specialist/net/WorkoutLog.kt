package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Журнал тренировок клиента: дни (новые первыми), названия упражнений из журнала и прогресс
 * по каждому упражнению.
 */
@Serializable
data class WorkoutLog(
    val days: List<WorkoutDay> = emptyList(),
    val exercises: List<String> = emptyList(),
    val progress: Map<String, List<ProgressPoint>> = emptyMap(),
)
