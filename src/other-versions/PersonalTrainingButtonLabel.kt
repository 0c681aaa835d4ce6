/*
 * Button content whose text follows the busy state: "Сохраняем…" while saving, "Добавить
 * тренировки" otherwise.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Содержимое кнопки: текст зависит от состояния сохранения.
internal class PersonalTrainingButtonLabel(
    private val busy: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading busy.value here makes the label recompose whenever the caller flips that state.
        Text(if (busy.value) "Сохраняем…" else "Добавить тренировки")
    }
}
