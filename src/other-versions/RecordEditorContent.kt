/*
 * Renders a form for creating or editing one medical record and saves it through
 * RecordsRepository. The caller owns every field's MutableState, the coroutine scope and the busy
 * and error flags, so this code only reads and writes them. The constructor fixes whether the
 * record is new, whether clinical fields may be filled, the existing record and the cid used on
 * create. Saving builds a string-keyed payload from the states, creates or updates the record, may
 * send the client summary, and calls onSaved only when every step succeeds.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.MedicalRecord

/**
 * Holds the values fixed for one editor session; record supplies the id used on update and
 * sent_to_client_at, which gates the send option, while cid is used only when isNew is true.
 */
private class RecordEditorContent(
    private val isNew: Boolean,
    private val canPractice: Boolean,
    private val record: MedicalRecord,
    private val cid: Int,
    private val onDismiss: () -> Unit,
    private val onSaved: () -> Unit,
) {
    /**
     * Every edit writes straight back into the passed states, so the caller's states drive
     * recomposition and are exactly what the save handler later reads.
     */
    @Composable
    operator fun invoke(
        dateState: MutableState<String>,
        typeState: MutableState<String>,
        complaintsState: MutableState<String>,
        objectiveState: MutableState<String>,
        diagnosisState: MutableState<String>,
        prescriptionsState: MutableState<String>,
        trainerState: MutableState<String>,
        controlState: MutableState<String>,
        commentState: MutableState<String>,
        shareState: MutableState<Boolean>,
        sendState: MutableState<Boolean>,
        errorState: MutableState<String>,
        scope: CoroutineScope,
        busyState: MutableState<Boolean>
    ) {
        Column(Modifier.fillMaxSize()) {
            ScreenTopBar(if (isNew) "Новый приём" else "Изменить приём", onDismiss)
            // The weight lets only this inner column scroll and fill the remaining height, keeping
            // the save box below it on screen.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(Spacing.lg)
            ) {
                DateField("Дата", dateState.value, { dateState.value = it }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(Spacing.sm))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One chip per REC_TYPE_RU entry; a chip is selected when its key equals
                    // typeState, and tapping stores that key, so the key rather than the shown
                    // label is what is later sent as type.
                    for ((k, v) in REC_TYPE_RU) FilterChip(
                        label = { Text(v, fontSize = 12.sp) },
                        selected = typeState.value == k, onClick = { typeState.value = k },
                        shape = pill
                    )
                }
                // Local helper giving each multi-line field the same width, top spacing, two-line
                // minimum and shape; enabled defaults to true and is set to canPractice only for
                // the clinical fields.
                @Composable
                fun area(label: String, value: String, enabled: Boolean = true, onChange: (String) -> Unit) =
                    OutlinedTextField(
                        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth().padding(top = Spacing.sm),
                        enabled = enabled, label = { Text(label) }, minLines = 2, shape = fieldShape
                    )

                area("Жалобы", complaintsState.value) { complaintsState.value = it }
                area("Объективный статус", objectiveState.value) { objectiveState.value = it }
                if (!canPractice) {
                    Spacer(Modifier.height(Spacing.sm))
                    NoticeBox(
                        "Без подтверждённой лицензии эти поля закрыты: диагноз, назначения, план медицинского контроля."
                    )
                }
                // Any type other than "online" counts as in-person here, so the clinical fields
                // show for every other chip.
                val isOnline = typeState.value == "online"
                // Online consultations have no diagnosis, prescriptions or control plan.
                if (isOnline) MutedText(
                    "Онлайн-консультация — без диагноза, назначений и плана контроля: они только по итогам очного приёма."
                )
                // Without canPractice these fields still show their current text but are disabled;
                // the save handler also blanks them in that case.
                if (!isOnline) area("Диагноз", diagnosisState.value, canPractice) {
                    diagnosisState.value = it
                }
                if (!isOnline) area("Назначения", prescriptionsState.value, canPractice) {
                    prescriptionsState.value = it
                }
                area("Рекомендации для тренера (видит, если пациент разрешил передачу)", trainerState.value) {
                    trainerState.value = it
                }
                if (!isOnline) area("План контроля", controlState.value, canPractice) {
                    controlState.value = it
                }
                area("Комментарий", commentState.value) { commentState.value = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // shareState is sent as team_visible on save.
                    Checkbox(checked = shareState.value, onCheckedChange = { shareState.value = it })
                    Text(
                        "Открыть запись всей команде (иначе видит только врач)",
                        fontSize = 13.sp
                    )
                }
                // The summary can be sent to the client only once per record.
                if (record.sent_to_client_at == null) {
                    // sendState is read on save only while sent_to_client_at is still null, so a
                    // ticked box has no effect once the record has been sent.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = sendState.value, onCheckedChange = { sendState.value = it })
                        Text("Отправить пациенту резюме консультации (без диагноза)", fontSize = 13.sp)
                    }
                }
                // errorState is cleared at the start of each save, so this shows only the latest
                // failure.
                if (errorState.value.isNotBlank()) Text(
                    errorState.value, color = danger, fontSize = 13.sp
                )
            }
            Box(Modifier.padding(Spacing.lg), contentAlignment = Alignment.TopStart) {
                // Save needs a non-blank date; busyState.value is passed along while the request
                // runs.
                PrimaryButton("Сохранить", dateState.value.isNotBlank(), busyState.value) {
                    // Set synchronously on the click, before the coroutine starts.
                    busyState.value = true; errorState.value = ""
                    scope.launch {
                        // Any exception from create, update or onSaved reaches the outer
                        // onFailure, which shows its message or a fallback text.
                        runCatching {
                            // Restricted fields are only sent when the specialist may fill them in.
                            val clinical = canPractice && typeState.value != "online"
                            // Clinical values become empty strings rather than being dropped, so
                            // every key is always present. Example: canPractice true but type
                            // "online" gives clinical false, so a diagnosis typed before switching
                            // to online is sent as "".
                            val payload = mapOf(
                                "date" to dateState.value,
                                "type" to typeState.value,
                                "complaints" to complaintsState.value,
                                "objective" to objectiveState.value,
                                "diagnosis" to if (clinical) diagnosisState.value else "",
                                "prescriptions" to if (clinical) prescriptionsState.value else "",
                                "trainer" to trainerState.value,
                                "control" to if (clinical) controlState.value else "",
                                "comment" to commentState.value,
                                "team_visible" to shareState.value,
                            )
                            // saved is the record returned by create or update, and its id is what
                            // the send step uses.
                            val saved = if (isNew) {
                                RecordsRepository.create(payload, cid)
                            } else {
                                RecordsRepository.update(record.id, payload)
                            }
                            // sendClient failures get their own runCatching so they do not fall
                            // into the generic save error.
                            if (sendState.value && record.sent_to_client_at == null) {
                                runCatching { RecordsRepository.sendClient(saved.id) }.onFailure {
                                    // The note itself saved fine; surface the send
                                    // failure without tearing down the open editor.
                                    errorState.value = "Запись создана, но отправить резюме не удалось: ${it.message}"
                                    // Needed because return@launch skips the final reset below;
                                    // onSaved is also skipped, so the message stays visible.
                                    busyState.value = false
                                    return@launch
                                }
                            }
                            // Reached only after the save and any requested send have both
                            // succeeded.
                            onSaved()
                        }.onFailure { errorState.value = it.message ?: "Ошибка сохранения" }
                        // Runs after success and after the outer failure, clearing busy in both
                        // cases.
                        busyState.value = false
                    }
                }
            }
        }
    }

}
