/*
 * Renders one medical record as a card inside a lazy list item. The card shows a header with the
 * date, the record type and a lock mark, then the doctor name and labeled text sections. Doctors
 * get an action row on records that are not restricted: a button that sends a summary through
 * RecordSendAndReload, or the date it was sent, plus an edit control. The caller owns the state:
 * clicks run in its coroutine scope, and the send is given the shared error and recs holders. Edit
 * requests are passed back by setting the editing holder.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import online.solnevel.specialist.net.MedicalRecord
import online.solnevel.specialist.net.User

/**
 * The index must lie within list, because list[index] throws otherwise. Authorship is decided by
 * comparing the record's doctor_id with me.id.
 */
@Composable
internal fun LazyItemScope.RecordsItemContent(
    list: List<MedicalRecord>,
    index: Int,
    isDoctor: Boolean,
    scope: CoroutineScope,
    cid: Int,
    me: User,
    canPractice: Boolean,
    error: MutableState<String?>,
    recs: MutableState<List<MedicalRecord>>,
    editing: MutableState<MedicalRecord?>
) {
    // get the record at the current index
    val r = list[index]

    // card for the record
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Spacing.md)
    ) {
        // create a column with padding
        Column(Modifier.padding(14.dp)) {
            // row with date, record type and lock icon
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted text fills the row and pushes the lock icon to the end. A
                // record_type with no entry in REC_TYPE_RU falls back to a fixed default label.
                Text(
                    formatDate(r.date) + " · " + (REC_TYPE_RU[r.record_type] ?: "Приём"),
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold
                )
                // Either condition shows the lock. Only restricted also hides the doctor actions
                // below, so a doctor_only record that is not restricted still gets them.
                if (r.visibility == "doctor_only" || r.restricted) {
                    Icon(
                        Icons.Default.Lock,
                        "Только врач",
                        Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.outline
                    )
                }
            }
            // display the doctor's name
            MutedText(r.doctor_name)

            // display the record details
            LabeledValue("Жалобы", r.complaints)
            LabeledValue("Объективно", r.objective)
            LabeledValue("Заключение", r.diagnosis)
            LabeledValue("Назначения", r.prescriptions)
            LabeledValue("Для тренера", r.trainer_notes)
            LabeledValue("План контроля", r.control_plan)
            LabeledValue("Комментарий", r.comment)

            // действия врача: отправка резюме клиенту и правка; для закрытых записей скрыты
            if (isDoctor && !r.restricted) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null sent_to_client_at means no summary was sent. Once it is set, the send
                    // button is replaced by the sent date.
                    if (r.sent_to_client_at == null) {
                        // резюме ещё не отправлено — кнопка отправки
                        TextButton(onClick = {
                            scope.launch {
                                // cid and the shared error and recs holders go to
                                // RecordSendAndReload, which runs in the caller's scope rather
                                // than in the click handler.
                                RecordSendAndReload(r, error, cid, recs).run()
                            }
                        }) { Text("Отправить резюме") }
                        // The weighted spacer keeps the edit control at the end, matching the
                        // weighted text in the other branch.
                        Spacer(Modifier.weight(1f))
                    } else {
                        // резюме уже отправлено — показываем дату отправки
                        MutedText(
                            "резюме отправлено " + formatDate(r.sent_to_client_at),
                            Modifier.weight(1f)
                        )
                    }

                    // автор правит запись при действующей лицензии (canPractice)
                    // или пока в ней нет заключения, назначений и плана контроля
                    val hasDx =
                        listOf(r.diagnosis, r.prescriptions, r.control_plan).any { it.isNotBlank() }
                    // Blank strings count as empty. For example, an author with canPractice false
                    // sees the edit button while diagnosis, prescriptions and control_plan are all
                    // blank. Once diagnosis is "x", hasDx is true and the hint below is shown
                    // instead.
                    if (r.doctor_id == me.id && (canPractice || !hasDx)) {
                        // кнопка правки открывает запись на редактирование
                        TextButton(onClick = { editing.value = r }) { Text("Изменить") }
                    } else if (r.doctor_id == me.id) {
                        // Only the author reaches this branch; other doctors see no edit control
                        // at all.
                        MutedText("правка — с действующей лицензией")
                    }
                }
            }
        }
    }
}
