/*
 * Holds one appointment record decoded by kotlinx.serialization, with property names in snake_case
 * that serve directly as the serialized keys.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so input that lacks those keys still decodes, while
 * input without an id fails to decode.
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
    val client_phone: String? = "",
    val scheduled_end_time: String = "",
    val format: String = "",
    val video_url: String = "",
    val reschedule_requested_at: String? = null,
    val reschedule_note: String = "",
    val client_confirmed_at: String? = null,
    val disk_folder_created_at: String? = null,
    val starts_at: String = "",
    val cancelled_at: String? = null,
    val service_name: String = "",
)
