package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.DynPoint
import online.solnevel.specialist.net.LabResult

@Composable
private fun DynamicsDialog(
    cid: Int,
    result: LabResult,
    onDismiss: () -> Unit,
) {
    // Null means still loading; an empty list means loaded with nothing to plot.
    val pts = remember { mutableStateOf<List<DynPoint>?>(null) }
    // Keyed only on marker_id, so a changed cid alone does not refetch.
    LaunchedEffect(result.marker_id) {
        // Any failure, whether network or parsing, becomes an empty list, so an error shows the
        // single-point message instead of spinning forever.
        pts.value = runCatching { ApiCrm.dynamics(cid, result.marker_id) }.getOrDefault(emptyList())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text(result.marker_name) },
        text = {
            Column {
                if (pts.value == null) CircularProgressIndicator()
                else if (pts.value!!.isEmpty()) MutedText("Одна точка — динамика появится со следующей сдачей.")
                else {
                    // Points with a null value are dropped from the chart but still get a row
                    // below.
                    LineChart(pts.value!!.mapNotNull { it.value })
                    MutedText("Референсы у лабораторий разные — сверяйте с бланком каждой сдачи.")
                    // Rows run in reverse of the returned order; the chart keeps the original
                    // order.
                    pts.value!!.reversed().forEach { d ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), Arrangement.Start, Alignment.CenterVertically) {
                            Text(formatDate(d.date), Modifier.weight(1f), fontSize = 13.sp)
                            Text("${fmtNum(d.value)} ${d.unit}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        },
    )
}
