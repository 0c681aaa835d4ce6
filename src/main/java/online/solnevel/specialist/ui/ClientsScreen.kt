/*
 * Shows a searchable list of clients fetched from Api.clients(), with row actions to open a chat,
 * assign a client and recommend one, plus a dialog that sends one message to many clients.
 * ClientsScreen keeps the loaded list and the dialog flags as Compose state. A loop re-fetches the
 * list for as long as the screen is composed, and each result recomposes the rows and, when it is
 * open, the bulk dialog. The recommend dialog shows while recommendTarget holds a client, and the
 * bulk dialog shows while its flag is set. BulkMessageDialog keeps its own id-to-checked map, text
 * and busy flag, and hands the sent count back so the screen can close it and show a snackbar.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.RecommendOptions

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientsScreen(
  onOpenChat: (Int, String) -> Unit,
  onAssign: (Int) -> Unit,
  onSend: (Int, String) -> Unit = { _, _ -> }
) {
  val ctx = LocalContext.current
  // Starts empty and is filled only by the polling loop, so it keeps the last successful result
  // when a later poll fails.
  var clients by remember { mutableStateOf<List<ClientRow>>(emptyList()) }
  var query by remember { mutableStateOf("") }
  // True only until the first poll attempt ends, so the spinner shows on first open and not on
  // every refresh.
  var isLoading by remember { mutableStateOf(true) }
  val scope = rememberCoroutineScope()
  val snack = remember { SnackbarHostState() }
  // These are kept as MutableState objects so they can be passed to helpers that read and write
  // them. The delegated vars give this body plain access to the same state.
  val recommendTarget = remember { mutableStateOf<ClientRow?>(null) }
  var recommendClient by recommendTarget
  val recommendOpts = remember { mutableStateOf<RecommendOptions?>(null) }
  val recommendBusy = remember { mutableStateOf(false) }
  val showBulkMessageState = remember { mutableStateOf(false) }
  var showBulkMessage by showBulkMessageState

  // Refresh the client list every 20 seconds.
  LaunchedEffect(Unit) {
    while (true) {
      // runCatching swallows a failed request and leaves clients unchanged. isLoading is cleared
      // either way, so a failing server ends the spinner with an empty list. The effect is keyed
      // on Unit, so the loop starts once and is cancelled, delay included, when the screen leaves
      // composition.
      runCatching { clients = Api.clients() }
      isLoading = false
      delay(20_000)
    }
  }

  // This is recomputed on each recomposition. A blank query keeps every client. Otherwise a client
  // stays only if the query appears, ignoring case, in full_name or email. For example, the query
  // "an" keeps a row whose email contains "AN".
  val filtered = clients.filter {
    if (query.isNotBlank() && !it.full_name.contains(query, true) && !it.email.contains(query, true)) {
      return@filter false
    }
    true
  }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("Клиенты") },
        actions = {
          TopBarBulkMessageButton(showBulkMessageState)
        }
      )
    },
    snackbarHost = { SnackbarHost(snack) }
  ) { padding ->
    Column(
      modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      Text(
        "Все клиенты платформы. Фильтр «Все» поможет найти тех, чья предыдущая " +
          "заявка была для другого специалиста.",
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      // The query narrows only this list. The bulk dialog still receives the full clients list.
      OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        label = { Text("Поиск") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
      )

      LazyColumn(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxSize()
      ) {
        // Rows are keyed by client id, so a poll that reorders or replaces the list keeps each row
        // matched to its client. Ids must be unique, because LazyColumn rejects duplicate keys.
        items(filtered, key = { it.id }) { c ->
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .clickable(onClick = AssignAction(onAssign, c))
              .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            // weight(1f) gives the name column the leftover width, which keeps both icon buttons
            // at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
              Text(c.full_name)
              Text(c.email, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = { openClientChat(onOpenChat, c) }) {
              Icon(Icons.AutoMirrored.Filled.Message, contentDescription = "Чат с клиентом")
            }
            // Options are reset before the fetch so the dialog shows a spinner instead of the
            // previous client's options.
            IconButton(onClick = RecommendAction(c, scope, recommendTarget, recommendOpts)) {
              Icon(Icons.Default.PersonAdd, contentDescription = "Порекомендовать")
            }
          }
          Divider()
        }
      }

      // The spinner is drawn below the list, inside the same Column.
      if (isLoading) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
          CircularProgressIndicator()
        }
      }

    }
  }

  // While recommendBusy is true, tapping outside or pressing back does nothing and Cancel is
  // disabled, so the dialog stays open until the flag clears.
  recommendClient?.let { rc ->
    AlertDialog(
      onDismissRequest = { if (!recommendBusy.value) recommendClient = null },
      title = { Text("Порекомендовать — ${rc.full_name}") },
      text = { ClientsScreenRecommendContent(recommendOpts, scope, rc, recommendBusy, snack, recommendTarget) },
      confirmButton = {
        TextButton(
          onClick = { recommendClient = null },
          enabled = !recommendBusy.value,
        ) { Text("Отмена") }
      },
    )
  }

  // Bulk message to all loaded clients; every client starts out selected.
  if (showBulkMessage) {
    // onSent closes the dialog first and then launches the snackbar in this screen's scope, which
    // lives on after the dialog leaves composition.
    BulkMessageDialog(
      clients = clients,
      onDismiss = { showBulkMessage = false },
      onSent = { count ->
        showBulkMessage = false
        scope.launch { showClientsSentSnackbar(snack, count) }
      },
    )
  }
}

/**
 * A modal recipient picker and message editor. Sending is possible only when not busy, the text is
 * not blank and at least one entry in selection is true.
 */
@Composable
private fun BulkMessageDialog(
  clients: List<ClientRow>,
  onDismiss: () -> Unit,
  onSent: (Int) -> Unit,
) {
  val scope = rememberCoroutineScope()
  val tick = rememberTick()
  // Built when the dialog opens, with every client marked selected; clients that the polled list
  // adds while the dialog is open join it selected.
  val selection = remember { mutableStateMapOf<Int, Boolean>().apply { clients.forEach { put(it.id, true) } } }
  // This runs again whenever a new clients list arrives. getOrPut only adds ids not yet in the
  // map, so clients the user unchecked stay unchecked after a refresh.
  LaunchedEffect(clients) { clients.forEach { selection.getOrPut(it.id) { true } } }
  // Text, busy and error are also held as MutableState objects so they can be handed to the
  // sender, which writes them directly.
  val messageState = remember { mutableStateOf("") }
  var message by messageState
  val busyState = remember { mutableStateOf(false) }
  var busy by busyState
  val errorState = remember { mutableStateOf("") }
  var error by errorState

  // usePlatformDefaultWidth = false lets the Surface set its own width to 94% of the window, with
  // its height capped at 620dp.
  Dialog(
    onDismissRequest = onDismiss,
    properties = DialogProperties(usePlatformDefaultWidth = false)
  ) {
    Surface(
      modifier = Modifier.fillMaxWidth(0.94f).heightIn(max = 620.dp),
      shape = RoundedCornerShape(20.dp),
      color = MaterialTheme.colorScheme.surface,
    ) {
      Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        Text("📨 Рассылка клиентам", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(
          "Сообщение придёт от вашего имени — как http-гонец.",
          fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Toggles the selection of every client at once.
        val allSelected = clients.all { selection[it.id] ?: true }
        // The color and label follow allSelected: one color and the clear label when everything is
        // checked, another color and the select label otherwise.
        Button(
          onClick = {
            val target = !allSelected
            clients.forEach { selection[it.id] = target }
            tick()
          },
          modifier = Modifier.fillMaxWidth(),
          enabled = !busy,
          colors = ButtonDefaults.buttonColors(
            containerColor = if (allSelected) Color(0xFFB00020) else Color(0xFF1B6E4E)
          )
        ) {
          Text(if (allSelected) "✕ Снять все" else "☑  Выбрать все", color = Color.White)
        }
        // weight(1f, fill = false) lets the list take no more height than its rows while still
        // giving way to the text field and buttons. heightIn caps it at 200dp.
        LazyColumn(
          modifier = Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(max = 200.dp),
          verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
          items(clients, key = { it.id }) { c ->
            val checked = selection[c.id] ?: true
            Row(verticalAlignment = Alignment.CenterVertically) {
              Checkbox(
                checked = checked,
                onCheckedChange = {
                  RowSelectionToggle(selection, c)(it)
                  tick()
                },
                enabled = !busy,
              )
              Column(modifier = Modifier.weight(1f)) {
                Text(c.full_name, fontSize = 13.sp)
                Text(c.email, fontSize = 10.sp,
                  color = MaterialTheme.colorScheme.primary)
              }
            }
          }
          // With an empty list, a single placeholder item is shown instead of rows.
          if (clients.isEmpty()) {
            item { Text("Нет клиентов", fontSize = 11.sp,
              color = MaterialTheme.colorScheme.onSurfaceVariant) }
          }
        }
        OutlinedTextField(
          value = message,
          onValueChange = { message = it },
          label = { Text("Сообщение") },
          enabled = !busy,
          minLines = 3,
          modifier = Modifier.fillMaxWidth(),
        )
        // error is cleared at the start of each send, so only the latest failure shows.
        if (error.isNotBlank()) {
          Text(error, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
        }
        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Closes without sending, and is disabled while a send is running.
          TextButton(onClick = onDismiss, enabled = !busy) { Text("Отмена") }
          Button(
            onClick = {
              scope.launch {
                // ids are read from the selection map at tap time and include only entries set to
                // true.
                val ids = selection.filterValues { it }.keys.toList()
                // Repeats the button's enabled check, so a second tap before the button is disabled
                // sends nothing. Nothing changes, and busy is never set, when there is nothing to send.
                if (busy || ids.isEmpty() || message.isBlank()) return@launch
                // While busy is true, the checkboxes, the select-all button, the text field and
                // both buttons are disabled.
                busy = true
                error = ""
                // The message is trimmed before sending. The count reported to the caller is the
                // server's sent value, which may differ from ids.size. The caller closes the dialog.
                BulkMessageSender(ids, onSent, messageState, errorState, busyState).send()
              }
            },
            enabled = !busy && message.isNotBlank() &&
              selection.values.any { it },
          ) {
            // The send button swaps its label for a small spinner while busy, so it keeps its
            // place in the row.
            if (busy) {
              CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
              Spacer(Modifier.width(8.dp))
              Text("Отправка...")
            } else {
              // The count is the number of true entries in the map, the same set the send collects
              // as ids.
              Text("📤 Отправить (${selection.values.count { it }})")
            }
          }
        }
      }
    }
  }
}
