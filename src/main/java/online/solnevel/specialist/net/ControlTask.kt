package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Контрольная задача клиента.
 */
@Serializable
data class ControlTask(
    val id: Int = 0,
    val client_id: Int = 0,
    val task_type: String = "",
    val title: String = "",
    val due_date: String = "",
    val status: String = "",
    val comment: String = "",
    val specialist_name: String = "",
    val client_name: String = "",
    val due_at: String = "",
    val overdue: Boolean = false,
)
