/*
 * Draws the heading of the analyses section inside a lazy list item. It also shows a muted notice
 * when the analyses catalogue held in shared state has no entries.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.specialist.net.AnalysisItem

private class AnalysesHeaderItem(
    private val analyses: MutableState<List<AnalysisItem>>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        Text("Анализы", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))

        // Reading analyses.value here subscribes this item to that state, so the empty notice
        // appears or disappears whenever the list is replaced. The individual analyses are not
        // drawn here.
        if (analyses.value.isEmpty()) {
            Text(
                "Каталог анализов пуст (заполняется в админке).",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 13.sp,
            )
        }
    }
}
