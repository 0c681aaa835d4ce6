/*
 * Renders the group-chat screens in Jetpack Compose: a tappable card for a group in a list, the
 * thread screen for one group, a dialog for creating a group, a bottom sheet for picking a photo
 * and a fullscreen photo viewer. The thread screen polls Api every five seconds and replaces its
 * whole message list. Sending text or a photo appends the returned message only if a poll has not
 * already delivered it. Photo bytes travel from the sheet to the thread in a PickedPhoto passed to
 * onPicked, and the thread's own scope performs the upload. Message bubbles report image taps
 * upward so the thread can open the viewer.
 */
package online.solnevel.specialist.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ChatGroup
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.GroupMessage
import java.io.ByteArrayOutputStream

/**
 * Card for one group in a list; the whole card calls onOpen, and the subtitle joins the member
 * count and owner name, e.g. a count of 3 reads "3 участников" followed by the owner's name.
 */
@Composable
fun GroupRow(group: ChatGroup, onOpen: () -> Unit) {
    ElevatedCard(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(Green.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Group, contentDescription = null, tint = Green) }
            Spacer(Modifier.width(Spacing.md))
            // weight(1f) gives the text column the width left after the icon and spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(group.title, style = MaterialTheme.typography.titleSmall)
                Text(
                    "${group.members_count} участников · ${group.owner_name}",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// ───────────────────── тред группы ─────────────────────

@Composable
fun GroupChatScreen(groupId: Int, groupTitle: String, onBack: () -> Unit) {
    // State survives recomposition through remember; each poll replaces messages wholesale, and
    // myId stays 0 until the first successful response supplies the server's id for the current
    // user.
    var messages by remember { mutableStateOf<List<GroupMessage>>(emptyList()) }
    var myId by remember { mutableStateOf(0) }
    var input by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var showSheet by remember { mutableStateOf(false) }
    var fullImage by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState object so GroupChatAttachIcon can be handed the state itself, which
    // the photo upload sets for the length of the request.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // опрос сервера каждые 5 с
    LaunchedEffect(groupId) {
        // Runs until the effect leaves composition or groupId changes; either cancels it, usually
        // during delay, and a new groupId restarts polling for that group.
        while (true) {
            // runCatching swallows a failed request, so the previous messages stay on screen and
            // the next attempt comes five seconds later.
            runCatching {
                val r = Api.groupMessages(groupId)
                messages = r.messages
                myId = r.me
            }
            // Cleared after the first attempt whether or not it succeeded, so a failed first load
            // shows the empty-thread prompt rather than a spinner.
            loading = false
            delay(5000)
        }
    }

    // Keyed on the count, so the list scrolls only when messages are added or removed, not when a
    // poll returns the same number; with 12 messages it animates to index 11.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // Sends the trimmed input; blank input returns early, matching the send button's non-blank
    // enabled rule.
    fun send() {
        val txt = input.trim()
        if (txt.isEmpty()) return
        // The field is cleared before the network call, so the user can type the next message
        // while it runs.
        input = ""
        scope.launch {
            try {
                val m = Api.sendGroupMessage(groupId, txt)
                // A poll that finished during the request may already hold this message; the id
                // check prevents a duplicate, which would also collide with the id keys of the
                // LazyColumn.
                if (messages.none { it.id == m.id }) messages = messages + m
            } catch (e: Throwable) {
                // Shows the exception's message, or a fixed fallback when it has none.
                snackbarHostState.showSnackbar(e.message ?: "Не удалось отправить")
            }
        }
    }

    Scaffold(
        topBar = { ScreenTopBar(title = groupTitle, onBack = onBack) },
        bottomBar = {
            Surface(tonalElevation = 2.dp, shadowElevation = 8.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Opens the photo sheet; the attach icon receives busyState, which the upload
                    // below sets while it runs.
                    OutlinedIconButton(
                        onClick = { showSheet = true },
                        shape = RoundedCornerShape(14.dp),
                    ) { GroupChatAttachIcon(busyState) }
                    Spacer(Modifier.width(Spacing.sm))
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Сообщение…") },
                        maxLines = 5,
                        shape = FieldShape,
                    )
                    Spacer(Modifier.width(Spacing.sm))
                    FilledIconButton(
                        onClick = { send() },
                        enabled = input.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = Green),
                    ) { Icon(Icons.Filled.Send, contentDescription = "Отправить") }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            state = listState,
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = Spacing.md),
            contentPadding = PaddingValues(vertical = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // At most one placeholder item shows: a spinner before the first poll finishes, then a
            // prompt if the thread is empty.
            if (loading) {
                item { Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) { CircularProgressIndicator(color = Green) } }
            } else if (messages.isEmpty()) {
                item {
                    Text(
                        "Напишите первым 💬",
                        modifier = Modifier.fillMaxWidth().padding(40.dp),
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Bubbles are keyed by message id so rows keep their identity as polls replace the
            // list; a bubble counts as mine when its sender matches the id from the last
            // successful poll.
            items(messages, key = { it.id }) { m -> GroupBubble(m, m.sender_id == myId) { fullImage = it } }
        }
    }

    // The viewer stays open while fullImage holds a URL; dismissing it resets the URL to null.
    fullImage?.let { FullscreenImage(it) { fullImage = null } }

    if (showSheet) {
        // The sheet closes itself after a pick, but the upload runs in this screen's scope, so it
        // continues after the sheet leaves composition.
        PhotoSourceSheet(
            onDismiss = { showSheet = false },
            onPicked = { photo ->
                busy = true
                scope.launch {
                    // busy is reset in finally, so it clears after success and failure alike.
                    try {
                        // The caption from the sheet is sent along with the bytes and MIME type;
                        // the returned message is appended under the same duplicate guard as text.
                        val m = Api.sendGroupPhoto(groupId, photo.bytes, photo.mime, photo.caption)
                        if (messages.none { it.id == m.id }) messages = messages + m
                    } catch (e: Throwable) {
                        snackbarHostState.showSnackbar(e.message ?: "Не удалось отправить фото")
                    } finally { busy = false }
                }
            },
        )
    }
}

/**
 * Draws one message: own messages sit on the right in the accent color, others on the left on
 * surfaceVariant with the sender's name on top. The bottom corner on the sender's side is cut to 4
 * dp, forming a tail on that side.
 */
@Composable
private fun GroupBubble(m: GroupMessage, mine: Boolean, onImageClick: (String) -> Unit = {}) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(
            modifier = Modifier
                .widthIn(max = 290.dp)
                .background(
                    if (mine) Green else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = if (mine) 16.dp else 4.dp, bottomEnd = if (mine) 4.dp else 16.dp),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (!mine) {
                Text(m.sender_name, style = MaterialTheme.typography.labelSmall, color = Green, fontWeight = FontWeight.Bold)
            }
            // The image URL is the stored path appended to Api.BASE; a null or blank path shows no
            // image.
            if (!m.attachment_path.isNullOrBlank()) {
                val url = Api.BASE + m.attachment_path
                // Capped at 260 by 280 dp inside the 290 dp bubble; a tap passes the full URL up
                // so the screen can open the viewer.
                AsyncImage(
                    model = url,
                    contentDescription = "Фото",
                    modifier = Modifier.widthIn(max = 260.dp).heightIn(max = 280.dp).clickable { onImageClick(url) },
                    contentScale = ContentScale.FillWidth,
                )
                // The gap appears only when both a photo and text are present.
                if (m.content.isNotBlank()) Spacer(Modifier.height(4.dp))
            }
            if (m.content.isNotBlank()) Text(m.content, color = if (mine) Color.White else MaterialTheme.colorScheme.onSurface)
            // The timestamp is right-aligned inside the bubble whoever sent it.
            Text(formatDateTime(m.created_at), color = if (mine) Color.White.copy(alpha = 0.8f) else MaterialTheme.colorScheme.outline, fontSize = 10.sp, modifier = Modifier.align(Alignment.End))
        }
    }
}

// ───────────────────── диалог создания ─────────────────────

@Composable
fun CreateGroupDialog(onDismiss: () -> Unit, onCreated: (ChatGroup) -> Unit) {
    // Title, busy and error are held as MutableState objects because createGroup is handed the
    // state objects themselves rather than their current values.
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    var clients by remember { mutableStateOf<List<ClientRow>>(emptyList()) }
    // Selected client ids live in a snapshot list, so any change to it recomposes the create
    // button's enabled state.
    val selected = remember { mutableStateListOf<Int>() }
    // busy is set before the coroutine starts and disables the create button, so repeated taps
    // cannot start a second request.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val scope = rememberCoroutineScope()
    val tick = rememberTick()

    // Clients load once per dialog; a failed request leaves the list empty, which shows the
    // no-clients message.
    LaunchedEffect(Unit) { runCatching { clients = Api.clients() } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новая группа") },
        text = {
            Column {
                // The create button needs the trimmed title to have at least 2 characters and at
                // least one member selected.
                OutlinedTextField(
                    value = title, onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Название команды") },
                    singleLine = true, shape = FieldShape,
                )
                Spacer(Modifier.height(Spacing.md))
                Text("Кого добавить", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(Spacing.sm))
                if (clients.isEmpty()) Text("У вас пока нет клиентов", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                // Capped at 260 dp, so a long client list scrolls inside the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 260.dp)) {
                    // Rows are keyed by client id; each row receives the whole list, its own index
                    // and the shared selection.
                    items(clients.size, key = { clients[it].id }) { idx -> ClientRowItem(clients, idx, selected) }
                }
                // The error is cleared at the start of every create attempt, so only the latest
                // failure shows.
                if (error.isNotBlank()) {
                    Spacer(Modifier.height(Spacing.sm))
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true; error = ""
                    scope.launch { createGroup(selected, tick, onCreated, titleState, errorState, busyState) }
                },
                enabled = !busy && title.trim().length >= 2 && selected.isNotEmpty(),
            ) { CreateGroupButtonLabel(busyState) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Фото для группы: с камеры или из галереи, с подписью. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhotoSourceSheet(onDismiss: () -> Unit, onPicked: (PickedPhoto) -> Unit) {
    val ctx = LocalContext.current
    var caption by remember { mutableStateOf("") }
    // Hands the bytes to the caller with a file name built from the MIME subtype, e.g. image/png
    // gives photo.png, plus the trimmed caption, then closes the sheet.
    fun pick(bytes: ByteArray, mime: String) {
        onPicked(PickedPhoto(bytes, "photo." + mime.substringAfter('/'), mime, caption.trim()))
        onDismiss()
    }
    // TakePicturePreview returns a small Bitmap, or null if the user cancels; the bitmap is
    // JPEG-encoded at quality 90 before it is passed on.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) pick(ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(), "image/jpeg")
    }
    // GetContent returns a content Uri, or null on cancel. The whole file is read into memory, and
    // nothing is sent if the stream cannot be opened. The MIME type falls back to image/jpeg when
    // the resolver reports none.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?.let { pick(it, ctx.contentResolver.getType(uri) ?: "image/jpeg") }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(Spacing.lg)) {
            OutlinedTextField(caption, { caption = it }, Modifier.fillMaxWidth(), label = { Text("Подпись") }, shape = FieldShape)
            // TakePicturePreview takes no input, hence null.
            TextButton(onClick = { camera.launch(null) }) { Text("Камера") }
            // Limits the picker to images of any type.
            TextButton(onClick = { gallery.launch("image/*") }) { Text("Галерея") }
        }
    }
}

/** Фото на весь экран; тап закрывает. */
@Composable
private fun FullscreenImage(url: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog span the full screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
            // Fit scales the image so it shows whole against the black backdrop.
            AsyncImage(model = url, contentDescription = "Фото", modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        }
    }
}
