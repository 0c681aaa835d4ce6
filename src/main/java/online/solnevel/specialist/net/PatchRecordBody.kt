package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Тело правки медзаписи (PATCH /api/crm/records/{id}); every field is sent, blanks included.
 * share_with_care opens the record to the care team.
 */
@Serializable
data class PatchRecordBody(
    val date: String,
    val record_type: String,
    val complaints: String,
    val objective: String,
    val diagnosis: String,
    val prescriptions: String,
    val trainer_notes: String,
    val control_plan: String,
    val comment: String,
    val share_with_care: Boolean,
)
