/*
 * Calls the chat callback with the client row's id and full name.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ClientRow

internal fun openClientChat(onOpenChat: (Int, String) -> Unit, row: ClientRow) {
    onOpenChat(row.id, row.full_name)
}
