package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.FoodProduct
import java.util.concurrent.CancellationException

// Food search dialog: debounces the query, runs the search, and lists the
// results or an error.
@Suppress("FunctionName")
@Composable
private fun NutFoodDialog(
    onDismiss: () -> Unit,
    onPick: (FoodProduct) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    val q = query.trim()
    // Keyed on the trimmed query, so any change resets results to null and clears the error, and
    // stale results never show for a new query. Adding only spaces keeps q and the old results.
    var results by remember(q) { mutableStateOf<List<FoodProduct>?>(null) }
    var error by remember(q) { mutableStateOf("") }

    LaunchedEffect(q) {
        if (q.length < 3) return@LaunchedEffect
        // Debounce: a keystroke within 350 ms changes q, cancelling this effect before any request
        // is sent.
        delay(350)
        try {
            results = ApiCrm.foodSearch(q)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Не удалось найти продукты."
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
        title = { Text("Выбрать из открытой базы") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Поиск") },
                    placeholder = { Text("Например: поло, курица, рис") },
                    singleLine = true,
                )
                // Copied to a local because a delegated state property cannot be smart-cast from
                // null.
                val res = results
                when {
                    // An error wins over every other state until q changes.
                    error.isNotEmpty() ->
                        Text(error, color = MaterialTheme.colorScheme.error)

                    q.length < 3 ->
                        Unit
                    // Null after the 3-character threshold means the search is still pending.
                    res == null ->
                        LinearProgressIndicator(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(top = 8.dp),
                        )

                    res.isEmpty() ->
                        Text("Ничего не найдено. Продукт можно добавить вручную.")

                    else ->
                        LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                            items(res) { product -> NutFoodDialogItem(product, onPick) }
                        }
                }
            }
        },
    )
}
