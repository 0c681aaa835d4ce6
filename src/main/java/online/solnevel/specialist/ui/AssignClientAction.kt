/*
 * Passes the selected client row's id to the caller's assignment callback.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ClientRow

private fun AssignClientAction(onAssign: (Int) -> Unit, row: ClientRow) {
    onAssign(row.id)
}
