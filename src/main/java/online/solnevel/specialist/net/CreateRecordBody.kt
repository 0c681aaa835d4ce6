package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Тело новой медзаписи (POST /api/crm/clients/{client_id}/records). Null fields are left out of
 * the JSON (Api.json has explicitNulls = false); client_consent makes the record the client's.
 */
@Serializable
data class CreateRecordBody(
    val client_id: Int,
    val studio_id: Int?,
    val date: String,
    val record_type: String,
    val complaints: String?,
    val objective: String?,
    val diagnosis: String?,
    val prescriptions: String?,
    val trainer_notes: String?,
    val control_plan: String?,
    val comment: String,
    val client_consent: Boolean,
)
