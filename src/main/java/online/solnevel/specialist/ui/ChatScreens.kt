/*
 * Compose screens for the specialist's chats with clients: a client list loaded once over REST, a
 * conversation view driven by ChatSocket with a REST fallback, a template picker dialog and the
 * bubble that draws one message. The list passes the chosen client's id and name to onOpen. The
 * conversation screen keys its socket and effects on otherId, so opening another client builds a
 * new socket and restarts the fallback timer. New messages can come from socket callbacks or from
 * a REST send. Each of these paths appends a message only when no message with the same id is
 * already in the list. Picking a template writes it into the input field and closes the dialog.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.specialist.chat.ChatSocket
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ChatMessage
import online.solnevel.specialist.net.ChatTemplate
import online.solnevel.specialist.net.ClientRow

/** Список диалогов с клиентами. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(onOpen: (Int, String) -> Unit) {
    var clients by remember { mutableStateOf<List<ClientRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Any failure of Api.clients() is swallowed by runCatching and leaves the list empty. loading
    // is cleared in every case, so an error shows the no-clients text instead of a spinner.
    LaunchedEffect(Unit) { runCatching { clients = Api.clients() }; loading = false }
    Scaffold(topBar = { TopAppBar(title = { Text("Чаты") }) }) { pad ->
        if (loading) Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else if (clients.isEmpty()) Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            Text("Нет клиентов для переписки", color = MaterialTheme.colorScheme.outline)
        }
        else LazyColumn(Modifier.padding(pad), contentPadding = PaddingValues(16.dp)) {
            // Rows are keyed by client id, so ids must be unique, because LazyColumn rejects
            // duplicate keys.
            items(clients, key = { it.id }) { c ->
                Text(
                    c.full_name,
                    modifier = Modifier.fillMaxWidth().clickable { onOpen(c.id, c.full_name) }.padding(vertical = 12.dp),
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}

/** Переписка с клиентом: реальное время через ChatSocket, REST — фолбэк. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatThreadScreen(otherId: Int, otherName: String, onBack: () -> Unit) {
    var messages by remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    // Kept as a MutableState object, not only a delegate, because the state itself is handed to
    // ChatMessageItem below. It holds 0 until a thread payload assigns me.
    val myId = remember { mutableStateOf<Int?>(0) }
    var me by myId
    var connected by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var showTemplates by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // remember keyed on otherId keeps one socket per conversation. onThread replaces the whole
    // list and me. onMessage appends only an unseen id, so a socket echo of a message already in
    // the list is dropped.
    val socket = remember(otherId) {
        ChatSocket(
            otherId = otherId,
            onThread = { t -> messages = t.messages; me = t.me },
            onMessage = { m -> if (messages.none { it.id == m.id }) messages = messages + m },
            onConnected = { connected = it },
        )
    }
    // Connects on entering the screen and whenever otherId changes. Compose disposes the returned
    // ChatSocketDisposable on leaving the screen and before reconnecting for a new id.
    DisposableEffect(otherId) {
        socket.connect()
        ChatSocketDisposable(socket)
    }
    // Фолбэк на REST, если сокет так и не поднялся.
    LaunchedEffect(otherId) {
        // Waits three seconds, then loads the thread over REST only if no message arrived and the
        // socket never reported connected. Errors are ignored. A change of otherId cancels this
        // wait and starts it again.
        delay(3000)
        if (messages.isEmpty() && !connected) runCatching {
            val t = Api.chat(otherId); messages = t.messages; me = t.me
        }
    }
    // Re-runs whenever the count changes. For example, going from 4 to 5 messages scrolls to index
    // 4, the newest one.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }

    fun send() {
        // Input that is empty after trimming is ignored. The field is cleared before any send
        // result is known.
        val t = text.trim(); if (t.isEmpty()) return
        text = ""
        // When socket.send returns false, the text goes through REST instead. The returned message
        // is appended with the same id check used for socket messages, and any failure is
        // swallowed.
        if (!socket.send(t)) scope.launch { runCatching {
            val m = Api.sendMessage(otherId, t)
            if (messages.none { it.id == m.id }) messages = messages + m
        } }
    }

    Scaffold(
        topBar = { TopAppBar(
            title = {
                Column {
                    Text(otherName)
                    // The subtitle follows connected, which only the socket's onConnected callback
                    // sets.
                    Text(
                        if (connected) "онлайн" else "офлайн",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                }
            }
        ) },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { showTemplates = true }) {
                    Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Шаблоны")
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение") }
                )
                IconButton(onClick = { send() }) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить")
                }
            }
        },
    ) { pad ->
        if (messages.isEmpty()) Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            Text("Начните диалог!", color = MaterialTheme.colorScheme.outline)
        }
        else LazyColumn(Modifier.fillMaxSize().padding(pad), state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            // Items are addressed by index and keyed by message id, so ids must stay unique. The
            // id checks on every append keep that for incoming and sent messages.
            items(messages.size, key = { messages[it].id }) { ChatMessageItem(messages, myId)(this, it) }
        }
    }

    // A picked template replaces the current input rather than adding to it.
    if (showTemplates) ChatTemplatesDialog(
        onPick = { text = it; showTemplates = false },
        onDismiss = { showTemplates = false }
    )
}

/**
 * Shows templates in a dialog 94% of the screen width and at most 560 dp tall. The body and the
 * button row share the dialog's scope and the MutableState holders. Templates load once on open
 * and again on Обновить. Вставить hands the typed text to onPick only when it is not blank.
 */
@Composable
private fun ChatTemplatesDialog(
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val templates = remember { mutableStateOf<List<ChatTemplate>>(emptyList()) }
    val newText = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }

    // loading is cleared after the first attempt whether or not it succeeded, because
    // reloadChatTemplates swallows errors.
    LaunchedEffect(Unit) { reloadChatTemplates(templates); loading.value = false }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = 560.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column {
                // weight(1f, fill = false) lets the body shrink to its content while still leaving
                // room for the button row under the height cap.
                ChatTemplatesDialogBody(onPick, scope, onDismiss, loading, templates, newText, Modifier.weight(1f, fill = false))
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.End) {
                    // A manual reload does not set loading again, so the current templates stay
                    // visible until the new list replaces them.
                    TextButton(onClick = { scope.launch { reloadChatTemplates(templates) } }) { Text("Обновить") }
                    TextButton(onClick = { if (newText.value.isNotBlank()) onPick(newText.value) }) { Text("Вставить") }
                    TextButton(onClick = onDismiss) { Text("Закрыть") }
                }
            }
        }
    }
}

/**
 * Assigns the list only when the request succeeds; on failure the previous templates remain.
 */
internal suspend fun reloadChatTemplates(templates: MutableState<List<ChatTemplate>>) {
    runCatching { templates.value = Api.chatTemplates() }
}

/**
 * Places a bubble at the end of the row when mine and at the start otherwise. The sharp 4 dp
 * corner sits on the sender's side: bottomEnd for mine, bottomStart for the other person.
 */
@Composable
internal fun MessageBubble(m: ChatMessage, mine: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
    Column(
        modifier = Modifier
            .widthIn(max = 290.dp)
            .background(
                if (mine) Green else MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = if (mine) 4.dp else 16.dp, bottomStart = if (mine) 16.dp else 4.dp)
            )
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // An image appears only for a non-null, non-blank attachment path. Its URL is Api.BASE
        // followed directly by the path, with no separator added.
        m.attachment_path?.takeIf { it.isNotBlank() }?.let { path ->
            AsyncImage(
                model = "${Api.BASE}$path",
                contentDescription = "Фото",
                modifier = Modifier.widthIn(max = 260.dp).heightIn(max = 280.dp),
                contentScale = ContentScale.FillWidth
            )
            // The gap is added only when text follows the image.
            if (m.content.isNotBlank()) Spacer(Modifier.height(4.dp))
        }
        if (m.content.isNotBlank()) {
            Text(m.content, color = if (mine) Color.White else MaterialTheme.colorScheme.onSurface)
        }
        // The timestamp is always drawn and right-aligned inside the bubble, even when the bubble
        // has neither image nor text.
        Text(formatDateTime(m.created_at), color = if (mine) Color(0xCCFFFFFF) else MaterialTheme.colorScheme.outline,
            fontSize = 10.sp, modifier = Modifier.align(Alignment.End))
    }
    }
}
