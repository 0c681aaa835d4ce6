/*
 * Renders a full-screen form that records a medication prescribed at an in-person visit, in
 * another clinic or reported by the patient, and hands it to submitPrescription. Every field value
 * lives in a MutableState supplied by the caller, so the form keeps no state of its own and the
 * caller sees each edit at once. The chosen basis decides which extra text field is shown and,
 * together with needStrong, whether the prescription confirmation checkbox appears. Pressing the
 * button sets busy, clears error and launches submitPrescription in the supplied scope, passing it
 * the same state objects.
 */
package online.solnevel.specialist.ui

import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type, so an instance can be passed anywhere a composable
 * content lambda is expected; recomposition follows reads of the injected states.
 */
internal class ClientCardPrescribeContent(
  private val onDismiss: () -> Unit,
  private val basis: MutableState<String>,
  private val basisDate: MutableState<String>,
  private val basisPlace: MutableState<String>,
  private val basisNote: MutableState<String>,
  private val expanded: MutableState<Boolean>,
  private val suggestions: MutableState<List<Pair<String, String>>>,
  private val drug: MutableState<String>,
  private val dosage: MutableState<String>,
  private val regimen: MutableState<String>,
  private val start: MutableState<String>,
  private val end: MutableState<String>,
  private val comment: MutableState<String>,
  private val secret: MutableState<Boolean>,
  private val needStrong: MutableState<Boolean>,
  private val strong: MutableState<Boolean>,
  private val error: MutableState<String>,
  private val scope: CoroutineScope,
  private val cid: Int,
  private val onSaved: () -> Unit,
  private val busy: MutableState<Boolean>,
) : @Composable () -> Unit {
  /**
   * The opt-in is needed for ExposedDropdownMenuBox, which is experimental in Material 3.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  override fun invoke() {
    // The inner column takes the remaining height with weight 1f and scrolls, while the button box
    // below stays fixed at the bottom, outside the scroll.
    Column(Modifier.fillMaxSize()) {
      ScreenTopBar("Зафиксировать назначение", onBack = onDismiss)
      Column(
        Modifier
          .weight(1f)
          .verticalScroll(rememberScrollState())
          .padding(Spacing.lg),
      ) {
        MutedText(
          "Площадка не назначает лечение дистанционно: фиксируется назначенное " +
            "на очном приёме, ранее в другой клинике или принимаемое со слов пациента.",
        )
        // Each pair is a stored key and its label; basis.value holds the key. If basis holds any
        // other string, no radio button is selected and the note field falls back to the
        // "Примечание" label.
        listOf(
          "visit" to "На моём очном приёме",
          "external" to "Ранее в другой клинике (по документам)",
          "patient" to "Со слов пациента",
        ).forEach { (v, l) ->
          Row(
            verticalAlignment = Alignment.CenterVertically,
          ) {
            RadioButton(selected = basis.value == v, onClick = { basis.value = v })
            Text(l, fontSize = 14.sp)
          }
        }
        DateField(
          "Дата приёма / документа",
          basisDate.value,
          { basisDate.value = it },
          Modifier.fillMaxWidth(),
        )
        // For "visit" the place field is bound to basisPlace, otherwise the note field is bound to
        // basisNote. Switching basis does not clear the hidden state, so both values are still
        // passed to submitPrescription.
        if (basis.value == "visit") {
          OutlinedTextField(
            value = basisPlace.value,
            onValueChange = { basisPlace.value = it },
            label = { Text("Где назначено (КДЦ / клиника / отделение)") },
            modifier = Modifier.fillMaxWidth().padding(top = Spacing.sm),
            singleLine = true,
            shape = FieldShape,
          )
        } else {
          OutlinedTextField(
            value = basisNote.value,
            onValueChange = { basisNote.value = it },
            label = {
              Text(
                when (basis.value) {
                  "external" -> "Реквизиты документа"
                  "patient" -> "Кому сказал пациент (открыто в форме)"
                  else -> "Примечание"
                },
              )
            },
            modifier = Modifier.fillMaxWidth().padding(top = Spacing.sm),
            singleLine = true,
            shape = FieldShape,
          )
        }
        Spacer(Modifier.height(Spacing.sm))

        // The menu opens only when the flag is true and there are suggestions, so an empty
        // suggestion list keeps it closed even while expanded.value is true.
        ExposedDropdownMenuBox(
          expanded = expanded.value && suggestions.value.isNotEmpty(),
          onExpandedChange = { expanded.value = it },
        ) {
          // drugSuggestionsMenu receives the states themselves, so it can update drug, expanded
          // and suggestions directly.
          drugSuggestionsMenu(drug, expanded, suggestions)
        }

        // Dosage & regimen
        Row(
          modifier = Modifier.padding(top = Spacing.sm),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Dosage and regimen are free text with empty defaults, matching the notice further down
          // that doses are not filled in from the reference list.
          OutlinedTextField(
            value = dosage.value,
            onValueChange = { dosage.value = it },
            label = { Text("Дозировка (добавить дозу *)") },
            modifier = Modifier.weight(1f),
            singleLine = true,
            shape = FieldShape,
          )
          OutlinedTextField(
            value = regimen.value,
            onValueChange = { regimen.value = it },
            label = { Text("Кратность (добавить режим *)") },
            modifier = Modifier.weight(1f),
            singleLine = true,
            shape = FieldShape,
          )
        }

        // Dates
        Row(
          modifier = Modifier.padding(top = Spacing.sm),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Both date fields use weight 1f, so the row is split evenly between start and end.
          DateField("Начало", start.value, { start.value = it }, Modifier.weight(1f))
          DateField("Окончание", end.value, { end.value = it }, Modifier.weight(1f))
        }
        OutlinedTextField(
          value = comment.value,
          onValueChange = { comment.value = it },
          label = { Text("Комментарий") },
          modifier = Modifier.fillMaxWidth().padding(top = Spacing.sm),
          minLines = 2,
          shape = FieldShape,
        )

        Row(
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The value of secret is only toggled here; it is sent along with the other fields when
          // the button is pressed.
          Checkbox(
            checked = secret.value,
            onCheckedChange = { secret.value = it },
          )
          Text(
            "Только для врача (тренер не увидит)",
            fontSize = 13.sp,
          )
        }

        // Compliance
        if (needStrong.value) {
          // The warning depends on needStrong alone, whatever basis is selected.
          NoticeBox(
            "Назначение сильнодействующих веществ допускается только после очного " +
              "приёма и выдачи рецепта в установленном порядке. Не прикладывайте и " +
              "не пересылайте рецепты через площадку.",
          )
        }
        // The confirmation is offered only for the "visit" basis. Hiding the checkbox does not
        // reset strong.value, which is still passed to submitPrescription.
        if (needStrong.value && basis.value == "visit") {
          Row(
            modifier = Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.Top,
          ) {
            Checkbox(
              checked = strong.value,
              onCheckedChange = { strong.value = it },
            )
            Text(
              "Рецепт выписан мной на очном приёме в установленном порядке",
              fontSize = 13.sp,
              modifier = Modifier.padding(top = 12.dp),
            )
          }
        }
        MutedText(
          "Дозы в справочнике не подставляются намеренно: подставленная по " +
            "умолчанию доза — способ ошибиться.",
        )
        MutedText("Анаболические стероиды через площадку не назначаются.")

        // A blank message hides the error line, and each press of the button clears it before
        // submitting.
        if (error.value.isNotBlank()) {
          Text(error.value, color = Danger, fontSize = 13.sp)
        }
      }
      Box(Modifier.padding(Spacing.lg), contentAlignment = Alignment.TopStart) {
        // The button is enabled only once a drug name is entered; a drug of only spaces keeps it
        // disabled. busy drives the loading indicator and is set true before the coroutine starts.
        PrimaryButton(
          text = "Зафиксировать",
          loading = busy.value,
          enabled = drug.value.isNotBlank(),
          onClick = {
            busy.value = true
            error.value = ""
            scope.launch {
              // The MutableState objects themselves are passed rather than their values, so
              // submitPrescription reads the fields when it runs and can write to error and busy.
              submitPrescription(
                cid,
                drug,
                dosage,
                regimen,
                start,
                end,
                comment,
                secret,
                strong,
                basis,
                basisDate,
                basisPlace,
                basisNote,
                onSaved,
                needStrong,
                error,
                busy,
              )
            }
          },
        )
      }
    }
  }
}
