/*
 * Holds one colleague record that kotlinx.serialization reads and writes under these exact
 * property names.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still works when a key is missing.
 */
@Serializable
data class Colleague(
    val id: Int = 0,
    val full_name: String = "",
    val specialist_type: String = "",
    val avatar_path: String? = null,
    val shared: Int = 0,
)
