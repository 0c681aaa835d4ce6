/*
 * Top-bar email icon button that raises a shared flag telling the caller to show the bulk message
 * UI.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TopBarBulkMessageButton(showBulkMessage: MutableState<Boolean>) {
    // The click only sets the flag to true; nothing here resets it, so the UI that shows the bulk
    // message must clear it.
    IconButton(
        onClick = { showBulkMessage.value = true }
    ) { Icon(Icons.Default.Email, contentDescription = "Массовое сообщение") }
}
