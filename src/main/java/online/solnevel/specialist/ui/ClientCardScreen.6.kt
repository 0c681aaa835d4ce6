package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.CreateRecordBody
import online.solnevel.specialist.net.MedicalRecord
import online.solnevel.specialist.net.Net
import online.solnevel.specialist.net.PatchRecordBody

// This part of the screen file holds the full-screen dialog that creates a new
// medical record or edits an existing one.

@Composable
private fun RecordEditor(cid: Int, rec: MedicalRecord, canPractice: Boolean,
                         onDismiss: () -> Unit, onSaved: () -> Unit) {
    // An id of 0 marks a record that does not exist yet. It picks create over patch and changes
    // the title and button text.
    val isNew = rec.id == 0
    val date = remember { mutableStateOf(rec.date) }
    // A blank record_type falls back to "primary", so exactly one radio button is selected on
    // open.
    val type = remember { mutableStateOf(rec.record_type.ifBlank { "primary" }) }
    val complaints = remember { mutableStateOf(rec.complaints) }
    val objective = remember { mutableStateOf(rec.objective) }
    val diagnosis = remember { mutableStateOf(rec.diagnosis) }
    val prescriptions = remember { mutableStateOf(rec.prescriptions) }
    val trainer = remember { mutableStateOf(rec.trainer_notes) }
    val control = remember { mutableStateOf(rec.control_plan) }
    val comment = remember { mutableStateOf(rec.comment) }
    // The checkbox starts ticked only when visibility is exactly "care_team". Any other value,
    // including empty, starts unticked.
    val shareWithCare = remember { mutableStateOf(rec.visibility == "care_team") }
    // «Согласовано с пациентом» — делает запись клиентской: ИИ получит описание.
    val agreedClient = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Turning off the platform default width lets the Surface below fill the whole screen.
    Dialog(onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(20.dp).systemBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (isNew) "Новая запись" else "Запись №${rec.id}",
                        style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = "Закрыть")
                    }
                }
                Text(rec.author_name, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)

                // The date is sent as typed. Nothing here checks it against the two formats in the
                // label.
                OutlinedTextField(value = date.value, onValueChange = { date.value = it },
                    label = { Text("Дата (ДД.ММ.ГГГГ или ГГГГ-ММ-ДД)") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = complaints.value, onValueChange = { complaints.value = it },
                    label = { Text("Жалобы/анамнез") }, minLines = 2,
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = objective.value, onValueChange = { objective.value = it },
                    label = { Text("Объективный статус") }, minLines = 2,
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = diagnosis.value, onValueChange = { diagnosis.value = it },
                    label = { Text("Диагноз") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = prescriptions.value, onValueChange = { prescriptions.value = it },
                    label = { Text("Назначения") }, minLines = 2,
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = trainer.value, onValueChange = { trainer.value = it },
                    label = { Text("Заметки тренера") }, minLines = 2,
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = control.value, onValueChange = { control.value = it },
                    label = { Text("План контроля") }, minLines = 2,
                    modifier = Modifier.fillMaxWidth())
                // Комментарий — видит только пациент, обсуждать/передавать в ИИ нельзя.
                OutlinedTextField(value = comment.value, onValueChange = { comment.value = it },
                    label = { Text("Комментарий для пациента (медицинское)") }, minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = { Text(
                        "Уходит пациенту как есть: авто-перевод не гарантирует точности. ИИ не обрабатывает.",
                        style = MaterialTheme.typography.labelSmall) })

                // Согласование: вид / кому выдано / соглашение с пациентом. Запись, выданная
                // пациенту с согласием, встраивается в его данные — ИИ даёт точные рекомендации.
                Text("Согласование", style = MaterialTheme.typography.titleMedium)
                Text("Вид записи: клиентская — пациент сам подтверждает, она входит в данные пациента.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("primary" to "Первичная", "control" to "Контрольная",
                           "session" to "Сопровождение", "client" to "Клиентская").forEach { (v, l) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = type.value == v,
                                onClick = { type.value = v; agreedClient.value = false })
                            Text(l, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                val isClientView = type.value == "client"
                // This field is read-only and follows the selected type. It can only be changed
                // through the radio buttons.
                OutlinedTextField(value = if (isClientView) "Клиентская (видно пациенту)"
                        else "Специальная (только по согласию)",
                    onValueChange = {}, readOnly = true, singleLine = true,
                    label = { Text("Кому выдаётся запись") }, modifier = Modifier.fillMaxWidth())
                // The consent checkbox is shown only for non-client types. For "client" the record
                // is already client-facing.
                if (!isClientView) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = agreedClient.value, onCheckedChange = { agreedClient.value = it })
                        Text("Согласовано с пациентом → сделать клиентской",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    if (agreedClient.value) {
                        Text("Запись станет клиентской и перейдёт в данные пациента (доступна ему и ИИ). Сохранить?",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary)
                    }
                }
                // Только действующая лицензия (не грейс) с правом практики допускает медданные.
                val licActive = canPractice
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = shareWithCare.value,
                        onCheckedChange = { shareWithCare.value = it }, enabled = licActive)
                    Text("Показывать команде ухода (care_team). Целиком могут поставить только врач или сертифицированный клинический специалист.",
                        style = MaterialTheme.typography.bodySmall)
                }

                if (error.value.isNotEmpty()) {
                    Text(error.value, style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error)
                }
                // The button is disabled while saving is true, which blocks a second request while
                // the first is running.
                Button(onClick = {
                    saving.value = true; error.value = ""
                    scope.launch {
                        if (isNew) {
                            // The create path turns blank optional fields into null, but the
                            // comment is sent as typed, even when empty. The last flag is true
                            // when the type is "client" or the consent box is ticked. The create
                            // body carries no care-team flag.
                            val msg = trySave { Net.api.createMedicalRecord(CreateRecordBody(cid,
                                rec.studio_id, date.value, type.value,
                                complaints.value.ifBlank { null }, objective.value.ifBlank { null },
                                diagnosis.value.ifBlank { null }, prescriptions.value.ifBlank { null },
                                trainer.value.ifBlank { null }, control.value.ifBlank { null },
                                comment.value, agreedClient.value || isClientView)) }
                            // trySave yields null on success and an error message otherwise.
                            // saving is reset on both outcomes, so the button becomes usable again
                            // after a failure.
                            saving.value = false
                            if (msg != null) error.value = msg else onSaved()
                        } else {
                            try {
                                // The edit path sends every field as a string, blanks included,
                                // and sends shareWithCare. Consent (agreedClient) is not part of
                                // this body.
                                Net.api.patchMedicalRecord(rec.id, PatchRecordBody(
                                    date.value, type.value, complaints.value, objective.value,
                                    diagnosis.value, prescriptions.value, trainer.value,
                                    control.value, comment.value, shareWithCare.value))
                                // Сменили вид на клиентский — собираем описание для анализа ИИ.
                                val toK = (type.value == "client") && rec.record_type != "client"
                                if (toK) {
                                    // A failure here is swallowed on purpose. The patch has
                                    // already succeeded, so the dialog still closes through
                                    // onSaved().
                                    try { Net.api.recordToKnowledge(rec.id) }
                                    catch (_: Exception) { /* анализ можно повторить позже */ }
                                }
                                saving.value = false; onSaved()
                            } catch (e: Exception) {
                                // Exceptions without a message fall back to a generic error text.
                                saving.value = false; error.value = e.message ?: "Ошибка"
                            }
                        }
                    }
                }, enabled = !saving.value, modifier = Modifier.fillMaxWidth()) {
                    Text(if (isNew) "Создать запись" else "Сохранить")
                }
            }
        }
    }
}
