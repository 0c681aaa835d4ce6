package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/** Статус доступа к CRM. */
@Serializable
data class CrmAccess(
    val required: Boolean = false,
    val active: Boolean = true,
)
