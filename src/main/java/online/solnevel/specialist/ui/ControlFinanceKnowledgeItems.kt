/*
 * Builds dashboard list entries from caller-supplied click callbacks and two state holders. Each
 * call reads the current control task list and pending payout, so writes to those MutableState
 * objects elsewhere trigger recomposition with fresh text. The first entry summarizes open
 * checkpoints, and the second row splits earnings and a static knowledge entry.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.specialist.net.ControlTask

// Control calendar row (badge shows the overdue count), then a row with earnings and knowledge base side by side.
internal class ControlFinanceKnowledgeItems(
    private val onOpenControl: () -> Unit,
    private val control: MutableState<List<ControlTask>>,
    private val onOpenFinance: () -> Unit,
    private val pending: MutableState<Double?>,
    private val onOpenKnowledge: () -> Unit,
) {
    @Composable
    operator fun invoke(listItem: LazyItemScope) {
        val tasks = control.value
        // Only the exact status "overdue" counts. For example, 3 tasks with 1 overdue give
        // "Открыто: 3 · просрочено: 1" and badge "1".
        val overdue = tasks.count { it.status == "overdue" }
        HubRow(
            icon = "📋", title = "Календарь контроля",
            sub = if (tasks.isEmpty()) "Открытых контрольных точек нет"
                  else "Открыто: ${tasks.size}" + (if (overdue > 0) " · просрочено: $overdue" else ""),
            onClick = onOpenControl,
            badge = if (overdue > 0) "$overdue" else null,
            badgeTint = Danger,
        )
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Equal weights give each box half the width left after the 12dp gap.
            Box(Modifier.weight(1f)) {
                // A null pending amount shows the generic text, while any value, including zero,
                // is formatted as money.
                HubRow(icon = "💰", title = "Заработок",
                    sub = pending.value?.let { "к выплате ${fmtMoney(it)}" }
                        ?: "начисления и выплаты", onClick = onOpenFinance)
            }
            Box(Modifier.weight(1f)) {
                HubRow(icon = "📘", title = "Памятки", sub = "база знаний для клиентов",
                    onClick = onOpenKnowledge)
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}
