/*
 * Draws the clients screen from the list and state holders handed to the constructor, so the
 * caller owns all state and this class only reads it or writes into it. Each composition of invoke
 * reads the query and loading states, which lets the search field and loader follow changes made
 * elsewhere. Row actions check the client id, then either call the supplied callbacks, show a
 * short toast, or store the chosen client in the recommendation states for other code to act on.
 */
package online.solnevel.specialist.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.RecommendOptions

// Scaffold body of the clients screen: search field, then a loader, an empty state or the client list.
@Suppress("NAME_SHADOWING")
internal class ClientsScreenContent(
    private val shown: List<ClientRow>,
    private val context: Context,
    private val onAssign: (Int) -> Unit,
    private val onOpenChat: (Int, String) -> Unit,
    private val scope: CoroutineScope,
    private val queryState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val recommendTargetState: MutableState<ClientRow?>,
    private val recommendOptsState: MutableState<RecommendOptions?>,
) {
    /**
     * Takes the scaffold's inner padding so the column is laid out inside the area the scaffold
     * leaves free.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        val modifier = Modifier
            .fillMaxSize()
            .padding(pad)
        // Rebinds each property as a local of the same name for the lambdas below to capture,
        // which is why name shadowing is suppressed on the class.
        val shown = shown
        val context = context
        val onAssign = onAssign
        val onOpenChat = onOpenChat
        val queryState = queryState
        val loadingState = loadingState
        val recommendTargetState = recommendTargetState
        val recommendOptsState = recommendOptsState
        Column(modifier = modifier) {
            // Each keystroke goes straight into queryState; this class never filters shown by the
            // query itself.
            OutlinedTextField(
                value = queryState.value,
                onValueChange = { queryState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                placeholder = { Text("Поиск по имени или email") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Branch order matters: while loading is true the spinner hides any rows, even if
            // shown is not empty.
            when {
                loadingState.value ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                shown.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            "Клиентов нет",
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                else ->
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                    ) {
                        // Rows are keyed by client id, so ids in shown must be unique. Tapping
                        // recommend clears the stored options before setting the target client, so
                        // options from an earlier pick are not paired with this client.
                        items(
                            items = shown,
                            key = { it.id },
                        ) { c: ClientRow ->
                            SpecialistClientRow(
                                client = c,
                                onAssign = {
                                    if (c.id > 0) onAssign(c.id)
                                    else toastShort(context, "У клиента нет id")
                                },
                                onChat = {
                                    if (c.id > 0) {
                                        // Falls back to a numbered label when the email is null,
                                        // so client 42 with no email opens as "Клиент #42".
                                        val name = c.email ?: "Клиент #" + c.id
                                        onOpenChat(c.id, name)
                                    } else toastShort(context, "У клиента нет id")
                                },
                                onRecommendDoctor = {
                                    recommendOptsState.value = null
                                    recommendTargetState.value = c
                                },
                            )
                        }
                    }
            }
        }
    }
}
