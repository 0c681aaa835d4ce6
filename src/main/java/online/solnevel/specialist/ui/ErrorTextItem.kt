/*
 * Shows the string held in a shared error state, in the Danger color, as one item of a lazy list.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ErrorTextItem(
    private val errorState: MutableState<String>
) {
    /**
     * As a LazyItemScope extension, Content can only be called inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Reading errorState.value during composition makes this text recompose whenever the state
        // changes.
        Text(
            errorState.value,
            color = Danger,
        )
    }
}
