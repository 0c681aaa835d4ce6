/*
 * A lazy-list item that shows the current load error text above a retry button.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Сообщение об ошибке + кнопка повтора загрузки.
internal class PersonalTrainingRetryItem(
    private val loadError: MutableState<String>,
    private val attempts: MutableIntState,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(loadError.value)
        // Retry does nothing but increment attempts, so any reload depends on code that observes
        // that counter.
        TextButton(onClick = { attempts.intValue += 1 }) { Text("Повторить") }
    }
}
