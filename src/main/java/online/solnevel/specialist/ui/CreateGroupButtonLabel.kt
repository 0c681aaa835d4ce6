/*
 * Shows the create button's text, switching to a progress wording while busy is true.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.CreateGroupButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Создаём…" else "Создать")
}
