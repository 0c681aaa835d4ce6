package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Анализ из каталога; ids are distinct within the catalogue (the ui keys lists by them).
 */
@Serializable
data class AnalysisItem(
    val id: Int,
    val name: String = "",
)
