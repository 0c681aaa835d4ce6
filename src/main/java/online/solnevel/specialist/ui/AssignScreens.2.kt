package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.AssignmentRow

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlansScreen(onNew: () -> Unit, reloadKey: Int) {
    var items by remember { mutableStateOf<List<online.solnevel.specialist.net.AssignmentRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    var toDelete by remember { mutableStateOf<online.solnevel.specialist.net.AssignmentRow?>(null) }

    suspend fun load() {
        // Any failure keeps the previous list, so a failed refresh never clears the screen. Rows
        // whose type is not a TYPE_META key are hidden.
        runCatching { items = Api.myAssignments().filter { it.assignment_type in TYPE_META } }
    }

    // Initial load, then refresh every 20 seconds while the screen is shown
    LaunchedEffect(reloadKey) {
        load()
        // The loop ends only when the effect is cancelled, when reloadKey changes or the screen
        // leaves composition, and the delay is where that cancellation lands. Loading turns false
        // after the first attempt whether it succeeded or not.
        while (true) { loading = false; kotlinx.coroutines.delay(20_000); load() }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Назначения", fontWeight = FontWeight.Bold) }) },
        snackbarHost = { SnackbarHost(snack) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onNew,
                containerColor = Green,
                contentColor = Color.White,
            ) { Text("Назначить") }
        },
    ) { pad ->
        if (loading) {
            SkeletonList(Modifier.padding(pad))
        } else if (items.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                EmptyState(
                    icon = "📋",
                    title = "Назначений пока нет",
                    subtitle = "Составьте первый план тренировок, питания или анализов для клиента",
                    actionLabel = "Назначить",
                    onAction = onNew,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(pad),
                contentPadding = PaddingValues(16.dp),
            ) {
                // Keying by id keeps each row's state across the periodic refreshes. A duplicate
                // id would make LazyColumn throw.
                items(items, key = { it.id }) { a ->
                    AssignmentRowItem(a, onDelete = { toDelete = it })
                }
                item { Spacer(Modifier.height(88.dp)) } // под FAB
            }
        }
    }

    // Confirming clears toDelete at once, so the dialog closes without waiting for delete, which
    // gets the list as it was at that moment. A blank title falls back to the type's label, or to
    // nothing for an unknown type.
    toDelete?.let { a ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Удалить назначение?") },
            text = { Text("${a.title.ifBlank { TYPE_META[a.assignment_type]?.first.orEmpty() }} · ${a.client_name}") },
            confirmButton = { TextButton(onClick = { scope.launch { delete(a, snack, { items = it }, items) }; toDelete = null }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Отмена") } },
        )
    }
}
