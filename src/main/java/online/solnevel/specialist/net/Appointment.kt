package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Only id must appear in the JSON; missing keys fall back to these defaults.
 */
@Serializable
data class Appointment(
    val id: Int,
    val client_id: Int = 0,
    val specialist_id: Int = 0,
    val service_type: String = "",
    val scheduled_date: String = "",
    val scheduled_time: String? = "",
    val status: String = "",
    val comment: String? = "",
    val client_name: String = "",
    val client_email: String = "",
    val client_phone: String? = ""
)
