/*
 * Renders, as a lazy list item, the button that opens the new control task form by setting the
 * shared adding flag, followed by a muted note and spacing.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AddControlItem(private val adding: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        // The lambda is remembered so recompositions reuse one instance; it only sets the flag,
        // and whatever reads adding shows the form.
        Button(onClick = remember { { adding.value = true } }, shape = pill) { Text("Поставить задачу") }
        Spacer(Modifier.height(6.dp))
        MutedText("Пациенту придёт напоминание за 3 дня до срока, вам — если срок пройдёт. Задача «анализы» закроется сама, когда внесут сдачу.")
        Spacer(Modifier.height(Spacing.md))
    }
}
