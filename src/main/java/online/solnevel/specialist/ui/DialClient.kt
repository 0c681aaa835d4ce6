/*
 * Opens the phone's dial screen with the client's number already filled in, keeping only digits
 * and '+', and leaves placing the call to the user.
 */
package online.solnevel.specialist.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import online.solnevel.specialist.net.ClientRow

private fun dialClient(context: Context, row: ClientRow) {
    // runCatching swallows failures such as no dialer app being present, so the tap silently does
    // nothing.
    runCatching {
        // The dialer only needs digits and a leading '+'
        val digits = row.phone.filter { it.isDigit() || it == '+' }
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits")))
    }
}
