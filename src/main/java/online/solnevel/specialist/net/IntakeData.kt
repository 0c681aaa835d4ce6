package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Анкета клиента по разделам; a missing schema decodes as an empty questionnaire.
 */
@Serializable
data class IntakeData(
    val schema: List<IntakeSection> = emptyList(),
)
