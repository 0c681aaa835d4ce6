/*
 * Three root states for AppRoot; only Main carries the signed-in User.
 */
package online.solnevel.specialist

import online.solnevel.specialist.net.User

internal sealed interface Stage {
    data object Loading : Stage
    data object Login : Stage
    data class Main(val user: User) : Stage
}
