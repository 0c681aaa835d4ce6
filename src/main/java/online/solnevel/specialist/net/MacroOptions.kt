/*
 * Holds activity and goal choices as MacroOption lists; absent lists decode as empty.
 */
package online.solnevel.specialist.net

import kotlinx.serialization.Serializable

@Serializable
data class MacroOptions(
    val activity: List<MacroOption> = emptyList(),
    val goal: List<MacroOption> = emptyList(),
)
