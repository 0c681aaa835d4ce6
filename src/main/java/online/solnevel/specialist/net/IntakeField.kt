package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Вопрос анкеты с ответом клиента; an unanswered field has an empty value.
 */
@Serializable
data class IntakeField(
    val code: String = "",
    val label: String = "",
    val value: String = "",
)
