/*
 * Shared building blocks for the screens: extra colours and shapes, text formatters for server
 * dates and Russian-style numbers, and small composables. The formatters turn missing values into
 * "—" and return unparseable input as it is, so callers can pass raw server fields straight in.
 * The composables keep only local UI state, such as a picker-open flag, a menu flag or a shrinking
 * font size, and report every change through callbacks, so the caller owns the real values.
 * Several pieces build on each other: StatusChip draws a MiniBadge, Progress formats through
 * fmtNum, and the short EmptyState forwards to the full one.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package online.solnevel.specialist.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale

/** Общий набор ЛК: цвета и формы сверх Theme.kt, форматтеры, мелкие элементы экранов. */
val Danger = Color(0xFFB3261E)
/**
 * NoticeBox uses Gold as its default tone.
 */
val Gold = Color(0xFFD4A017)
/**
 * StatusChip uses goldDark for the "pending" and "requested" statuses.
 */
val goldDark = Color(0xFF8A6100)
val amber = Color(0xFFB86E00)
val emerald = Color(0xFF1E8E5A)

// Поля ввода — как shapes.small; pill — скругление 50 %.
val FieldShape = RoundedCornerShape(12.dp)
/**
 * Shared by PrimaryButton, the EmptyState action button, MiniBadge and MetricPill, so their ends
 * are fully round at any height.
 */
val pill = RoundedCornerShape(50)

// Server dates are ISO strings: "2026-12-15" or "2026-12-15T10:30:00". Output is dd.MM.yyyy and
// HH:mm; null or blank gives "—", and anything that does not parse passes through unchanged.
private val ISO = Regex("""^(\d{4})-(\d{2})-(\d{2})(?:[T ](\d{2}:\d{2}))?""")

/**
 * The regex is anchored only at the start, so anything after the date is ignored:
 * "2026-12-15T10:30:00" gives "15.12.2026".
 */
fun formatDate(s: String?): String {
    if (s.isNullOrBlank()) return "—"
    // find returns null when the start does not match, as with "15.12.2026". In that case the
    // original string is returned without trimming.
    val g = ISO.find(s.trim())?.groupValues ?: return s
    return "${g[3]}.${g[2]}.${g[1]}"
}

/**
 * With "2026-12-15 10:30:00" the groups are 2026, 12, 15 and "10:30", giving "15.12.2026 10:30". A
 * bare date leaves group 4 empty and gives just "15.12.2026".
 */
fun formatDateTime(s: String?): String {
    if (s.isNullOrBlank()) return "—"
    val g = ISO.find(s.trim())?.groupValues ?: return s
    return "${g[3]}.${g[2]}.${g[1]}" + if (g[4].isEmpty()) "" else " ${g[4]}"
}

/**
 * Russian symbols make the decimal separator a comma and the thousands separator a space-like
 * character.
 */
private val RU = DecimalFormatSymbols(Locale("ru"))

/** 4.0 → "4", 5.25 → "5,25"; null → "—". */
fun fmtNum(v: Double?): String = v?.let { DecimalFormat("0.##", RU).format(it) } ?: "—"

/** 12345.5 → "12 345,5 ₽". */
fun fmtMoney(v: Double): String = DecimalFormat("#,##0.##", RU).format(v) + " ₽"

/** A light haptic tick for taps that change something. */
@Composable
fun rememberTick(): () -> Unit {
    val haptic = LocalHapticFeedback.current
    // The lambda is remembered per haptic instance, so every recomposition hands callers the same
    // function object unless the haptic provider changes.
    return remember(haptic) { { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) } }
}

@Composable
fun MutedText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

@Composable
fun BlockTitle(text: String, modifier: Modifier = Modifier) {
    // The padding is chained after the caller's modifier, so it sits inside any size or background
    // the caller set.
    Text(
        text, modifier.padding(top = Spacing.md, bottom = Spacing.sm),
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier, action: @Composable () -> Unit = {}) {
    Row(modifier.fillMaxWidth().padding(vertical = Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all the space left over, which pushes action to the end of
        // the row. The default action draws nothing.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        action()
    }
}

/** Top bar with an optional back arrow; used in Scaffolds and at the top of full-screen dialogs. */
@Composable
fun ScreenTopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (onBack != null) IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
            }
        },
        actions = actions,
    )
}

@Composable
fun Loading(padding: PaddingValues = PaddingValues()) {
    // The padding is applied inside fillMaxSize, so Scaffold insets passed here keep the spinner
    // centred in the visible area.
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** Pulsing placeholder rows shown while a list loads. */
@Composable
fun SkeletonList(modifier: Modifier = Modifier) {
    // Alpha runs from 0.35 to 0.8 over 800 ms, reverses, and repeats for as long as the list is
    // shown. It tints each placeholder's surfaceVariant colour.
    val alpha by rememberInfiniteTransition(label = "skeleton").animateFloat(
        0.35f, 0.8f, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "alpha",
    )
    Column(modifier.fillMaxWidth().padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        // There are always six placeholders, however many items later arrive.
        repeat(6) {
            Box(
                Modifier.fillMaxWidth().height(64.dp).clip(MaterialTheme.shapes.small)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = alpha)),
            )
        }
    }
}

/** Shows [content] with a fade once [loading] is false. */
@Composable
fun FadeInContent(loading: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Because the state starts at false, content that is ready on the first frame still fades in
    // instead of appearing at once.
    val shown = remember { MutableTransitionState(false) }
    // Setting the target on every recomposition drives the transition. If loading turns true
    // again, the content hides with no custom exit, because only enter is set.
    shown.targetState = !loading
    AnimatedVisibility(shown, modifier, enter = fadeIn(tween(300))) { content() }
}

@Composable
fun EmptyState(
    icon: String,
    title: String,
    subtitle: String,
    accent: Color = Green,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // When the icon is blank the tinted circle is skipped entirely, as happens with the short
        // overload.
        if (icon.isNotBlank()) Box(
            Modifier.size(72.dp).background(accent.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(icon, fontSize = 32.sp) }
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (subtitle.isNotBlank()) Text(
            subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        // The button needs both a label and a handler; with only one of them nothing is drawn.
        if (actionLabel != null && onAction != null) Button(
            onClick = onAction, shape = pill, colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { Text(actionLabel) }
    }
}

/** The short form: a title and an optional line under it, no icon. */
@Composable
fun EmptyState(title: String, subtitle: String = "") = EmptyState("", title, subtitle)

@Composable
fun EmptyStateCard(text: String) {
    // RecordsTabView uses this card both for a load error and for an empty list.
    Card(Modifier.fillMaxWidth()) { MutedText(text, Modifier.padding(Spacing.lg)) }
}

/** A tinted box for notices; [tone] is the colour of its meaning (Green ok, Gold caution). */
@Composable
fun NoticeBox(text: String, tone: Color = Gold, modifier: Modifier = Modifier) {
    Surface(modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = tone.copy(alpha = 0.14f)) {
        // IntrinsicSize.Min makes the row exactly as tall as the text, so the fillMaxHeight stripe
        // matches the text height instead of stretching.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Box(Modifier.width(4.dp).fillMaxHeight().background(tone))
            Text(text, Modifier.padding(Spacing.md), fontSize = 14.sp)
        }
    }
}

@Composable
fun PrimaryButton(
    text: String,
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // While loading, the button is disabled, so a second tap cannot fire onClick, and its label is
    // replaced by a small spinner.
    Button(onClick, modifier.fillMaxWidth().height(48.dp), enabled = enabled && !loading, shape = pill) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        else Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** A date as ISO "yyyy-MM-dd": typed, or picked from the calendar. */
@Composable
fun DateField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Only whether the calendar is open is kept here. The text itself belongs to the caller
    // through value and onChange.
    var picking by remember { mutableStateOf(false) }
    OutlinedTextField(
        value, onChange, modifier,
        label = { Text(label) }, placeholder = { Text("ГГГГ-ММ-ДД") }, singleLine = true, shape = FieldShape,
        trailingIcon = { IconButton(onClick = { picking = true }) { Icon(Icons.Filled.CalendarMonth, "Календарь") } },
    )
    if (picking) {
        // The picker works in UTC milliseconds, so the date is converted at UTC midnight in both
        // directions and comes back unchanged, for example "2026-12-15" in and "2026-12-15" out.
        // Text that does not parse opens the calendar with nothing selected.
        val initial = runCatching { LocalDate.parse(value).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
        // The picker state exists only while the calendar is open, so each opening starts again
        // from the current text.
        val state = rememberDatePickerState(initialSelectedDateMillis = initial)
        // Confirming with no date selected just closes the dialog without calling onChange. A
        // picked date is sent back as yyyy-MM-dd through LocalDate.toString.
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
                    picking = false
                }) { Text("Готово") }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("Отмена") } },
        ) { DatePicker(state) }
    }
}

@Composable
fun NumberField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Only the keyboard is numeric; the typed text is not filtered, so callers receive raw text
    // and parse it themselves.
    OutlinedTextField(
        value, onChange, modifier, label = { Text(label) }, singleLine = true, shape = FieldShape,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

/** A text field with suggestions: free text, or one of [options] from the menu. */
@Composable
fun EditableDropdown(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    options: List<String>,
    modifier: Modifier = Modifier,
) {
    // open controls only the menu. Typing always goes straight to onChange, so any free text is
    // accepted.
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(open, { open = it }, modifier) {
        // A PrimaryEditable anchor keeps the field focusable for typing while it also anchors the
        // menu.
        OutlinedTextField(
            value, onChange, Modifier.menuAnchor(MenuAnchorType.PrimaryEditable).fillMaxWidth(),
            label = { Text(label) }, singleLine = true, shape = FieldShape,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
        )
        ExposedDropdownMenu(open, { open = false }) {
            // Choosing an option writes it through onChange and closes the menu. The options are
            // not filtered by the typed text.
            options.forEach { option -> DropdownMenuItem(text = { Text(option) }, onClick = { onChange(option); open = false }) }
        }
    }
}

@Composable
fun SegmentedPicker(labels: List<String>, selectedIndex: Int, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    // Scrolls sideways when the labels don't fit: each keeps its whole word.
    SingleChoiceSegmentedButtonRow(modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        // itemShape receives the index and the count, so only the first and last segments get
        // rounded outer corners. A selectedIndex outside the range leaves no segment selected.
        labels.forEachIndexed { i, label ->
            SegmentedButton(
                selected = i == selectedIndex, onClick = { onSelect(i) },
                shape = SegmentedButtonDefaults.itemShape(i, labels.size),
            ) { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp) }
        }
    }
}

/** A label over its value; nothing when the value is blank. */
@Composable
fun LabeledValue(label: String, value: String?) {
    // After this check, value is smart-cast to a non-null String for the Text below.
    if (value.isNullOrBlank()) return
    Column(Modifier.padding(vertical = 3.dp)) {
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 14.sp)
    }
}

/** Icon, label and value in one line; with [onClick] the value is a link. */
@Composable
fun InfoRow(icon: String, label: String, value: String?, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = onClick != null) { onClick?.invoke() }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, Modifier.width(28.dp))
        // The fixed widths for the icon and the label keep the values lined up in one column
        // across stacked rows.
        Text(label, Modifier.width(110.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A null value shows as empty text. The primary colour marks the value as tappable.
        Text(
            value.orEmpty(), Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium,
            color = if (onClick != null) MaterialTheme.colorScheme.primary else Color.Unspecified,
        )
    }
}

@Composable
fun InitialsAvatar(name: String, size: Int = 40) {
    // Takes the first letter of up to two non-blank words, so "north star" gives "NS". A single
    // word gives one letter, and a blank name gives no letters.
    val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    Box(Modifier.size(size.dp).background(Green.copy(alpha = 0.16f), CircleShape), contentAlignment = Alignment.Center) {
        // When no initials are found a "?" is shown. The font scales with the circle: the default
        // size 40 gives 15.2 sp.
        Text(initials.ifEmpty { "?" }, color = GreenDark, fontSize = (size * 0.38f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun MiniBadge(text: String, color: Color) {
    // The fill is the text colour at 14 % alpha, so one colour tints both the badge and its text.
    Surface(shape = pill, color = color.copy(alpha = 0.14f)) {
        Text(
            text, Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** An appointment's status (STATUS_RU) as a coloured chip; an unknown status shows as is. */
@Composable
fun StatusChip(status: String) {
    // The colour comes from the raw status code. Any code not listed here, such as "done", gets
    // the theme's outline colour.
    val color = when (status) {
        "confirmed" -> Green
        "pending", "requested" -> goldDark
        "cancelled" -> Danger
        else -> MaterialTheme.colorScheme.outline
    }
    MiniBadge(STATUS_RU[status] ?: status, color)
}

@Composable
fun MetricPill(label: String, value: String, color: Color = Green) {
    Surface(shape = pill, color = color.copy(alpha = 0.12f)) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(6.dp))
            Text(value, fontSize = 12.sp, color = color, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * One tile of MetricsRow. value is text that is already formatted, and color tints both the tile
 * background and the value.
 */
data class MetricTile(val label: String, val value: String, val color: Color)

@Composable
fun MetricsRow(tiles: List<MetricTile>) {
    /**
     * Every tile has weight 1, so the tiles share the width equally whatever their text.
     */
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        tiles.forEach { t ->
            Card(Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = t.color.copy(alpha = 0.12f))) {
                Column(Modifier.padding(horizontal = Spacing.sm, vertical = Spacing.md)) {
                    // The value keeps one line and shrinks until it fits the tile; the label wraps between
                    // words or after a hyphen.
                    var size by remember(t.value) { mutableStateOf(18.sp) }
                    // Each layout that overflows shrinks the font by 10 % and triggers another
                    // layout, so 18 sp becomes 16.2, then 14.58, until the value fits. The size
                    // starts over at 18 sp when the value text changes.
                    Text(
                        t.value, color = t.color, fontSize = size, fontWeight = FontWeight.ExtraBold, maxLines = 1, softWrap = false,
                        onTextLayout = { if (it.didOverflowWidth) size *= 0.9f },
                    )
                    Text(t.label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = LocalTextStyle.current.copy(hyphens = Hyphens.Auto))
                }
            }
        }
    }
}

/** A labelled value; a number also gets a bar filled to value / [max], a text (a target) shows as is. */
@Composable
fun Progress(label: String, value: Any, max: Double, unit: String, color: Color) {
    // Only numbers get a fraction: 3 with a max of 4 gives 0.75, and values below 0 or above max
    // are clamped to 0..1. A text value leaves the fraction null, so no bar is drawn.
    val fraction = (value as? Number)?.let { (it.toDouble() / max).coerceIn(0.0, 1.0).toFloat() }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = 13.sp)
            // Numbers go through fmtNum, so 2.50 shows as "2,5". The unit is appended with no
            // space between, so a unit that needs one must include it.
            Text(
                (if (value is Number) fmtNum(value.toDouble()) else "$value") + unit,
                color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        if (fraction != null) LinearProgressIndicator(
            progress = { fraction }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = color, trackColor = color.copy(alpha = 0.15f),
        )
    }
}

/** A hub entry: icon, title and a line under it, an optional badge, opens on tap. */
@Composable
fun HubRow(
    icon: String,
    title: String,
    sub: String,
    badge: String? = null,
    badgeTint: Color = Danger,
    onClick: () -> Unit,
) {
    // The card's own onClick makes the whole card the tap target.
    ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
            Text(icon, fontSize = 22.sp)
            Spacer(Modifier.width(Spacing.md))
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle may wrap to two lines. No overflow is set, so any longer text is
                // clipped without an ellipsis.
                Text(sub, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
            }
            if (badge != null) MiniBadge(badge, badgeTint)
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.outline)
        }
    }
}

/** Swipe right runs [onAccept], swipe left [onDecline]; the row springs back either way. */
@Composable
fun SwipeActionRow(
    onAccept: (() -> Unit)? = null,
    onDecline: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // rememberUpdatedState lets the callback that the swipe state captured once always call the
    // latest onAccept and onDecline.
    val accept by rememberUpdatedState(onAccept)
    val decline by rememberUpdatedState(onDecline)
    // Returning false rejects every change of value, so the row never stays dismissed. The
    // matching action runs when the box asks to move to a dismissed value.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        when (it) {
            SwipeToDismissBoxValue.StartToEnd -> accept?.invoke()
            SwipeToDismissBoxValue.EndToStart -> decline?.invoke()
            SwipeToDismissBoxValue.Settled -> Unit
        }
        false
    })
    // Each direction is enabled only when its handler exists, so a row with only onAccept cannot
    // be swiped left. The background shows green "confirm" for a rightward drag and red "cancel"
    // in every other state.
    SwipeToDismissBox(
        state,
        backgroundContent = {
            val toAccept = state.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            Box(
                Modifier.fillMaxSize().clip(MaterialTheme.shapes.medium).background(if (toAccept) Green else Danger)
                    .padding(horizontal = Spacing.xl),
                contentAlignment = if (toAccept) Alignment.CenterStart else Alignment.CenterEnd,
            ) { Text(if (toAccept) "Подтвердить" else "Отменить", color = Color.White, fontWeight = FontWeight.Bold) }
        },
        enableDismissFromStartToEnd = onAccept != null,
        enableDismissFromEndToStart = onDecline != null,
    ) { content() }
}

@Composable
fun SwipeHint(locked: Boolean) {
    // When locked is true, the how-to hint is replaced by a notice that actions are unavailable.
    MutedText(
        if (locked) "🔒 Запись закрыта — действия недоступны" else "⇆ Смахните карточку, чтобы подтвердить или отменить",
        Modifier.padding(top = Spacing.sm),
    )
}

/** A line through [values] in their order, scaled between their min and max. */
@Composable
fun LineChart(values: List<Double>, modifier: Modifier = Modifier, color: Color = Green) {
    Canvas(modifier.fillMaxWidth().height(140.dp).padding(vertical = Spacing.sm)) {
        // An empty list draws nothing.
        if (values.isEmpty()) return@Canvas
        val lo = values.min()
        // A flat series has zero span. Falling back to 1.0 avoids dividing by zero and puts every
        // point on the bottom edge.
        val span = (values.max() - lo).takeIf { it > 0 } ?: 1.0
        val step = if (values.size > 1) size.width / (values.size - 1) else 0f
        // Points are spaced evenly across the width: three values on 300 px land at x = 0, 150 and
        // 300. A single value sits at the centre. Larger values get a smaller y, so the maximum
        // touches the top.
        val pts = values.mapIndexed { i, v ->
            Offset(if (values.size > 1) i * step else size.width / 2, (size.height * (1 - (v - lo) / span)).toFloat())
        }
        // The path starts at the first point and draws straight segments through the rest in list
        // order.
        val path = Path().apply { pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) } }
        drawPath(path, color, style = Stroke(width = 3.dp.toPx()))
        // A dot is drawn over the line at every point, so a single value still shows up.
        pts.forEach { drawCircle(color, 4.dp.toPx(), it) }
    }
}
