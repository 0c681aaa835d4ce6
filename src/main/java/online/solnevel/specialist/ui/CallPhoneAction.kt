/*
 * Click handler that opens the phone dialer prefilled with a client row's number, without placing
 * the call itself.
 */
package online.solnevel.specialist.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import online.solnevel.specialist.net.ClientRow

private class CallPhoneAction(
    private val rowScope: RowScope,
    private val context: Context,
    private val row: ClientRow
) : () -> Unit {
    override fun invoke() {
        runCatching {
            // Keeps only digits and plus signs, so "+7 (900) 123-45-67" becomes "+79001234567";
            // any exception here or from startActivity is discarded by runCatching.
            val phone = row.phone.filter { it.isDigit() || it == '+' }
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            context.startActivity(intent)
        }
    }
}
