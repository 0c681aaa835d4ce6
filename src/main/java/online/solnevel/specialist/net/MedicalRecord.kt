/*
 * Holds one medical record as a serializable value with clinical text, visibility, sending time,
 * and doctor and studio identifiers.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any key,
 * filling in an empty string, zero, false or null.
 */
@Serializable
data class MedicalRecord(
    val id: Int = 0,
    val date: String = "",
    val record_type: String = "",
    val complaints: String = "",
    val objective: String = "",
    val diagnosis: String = "",
    val prescriptions: String = "",
    val trainer_notes: String = "",
    val control_plan: String = "",
    val comment: String = "",
    val file_path: String = "",
    val visibility: String = "",
    val sent_to_client_at: String? = null,
    val doctor_id: Int = 0,
    val doctor_name: String = "",
    val restricted: Boolean = false,
    val studio_id: Int? = null,
)
