package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.Period

import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.CareMember
import online.solnevel.specialist.net.IdsState
import online.solnevel.specialist.net.PatientCard

/**
 * Таб «Карта» — обзор Клиентской карты: анкета, метрики, согласия, команда ухода.
 * Только чтение, кроме отметки подписания ИДС в клинике.
 */
@Composable
private fun CardTabView(
    cid: Int,
    showActions: Boolean,
) {
    val card = remember { mutableStateOf<PatientCard?>(null) }
    val error = remember { mutableStateOf("") }
    val team =
        remember {
            mutableStateOf<List<CareMember>>(
                emptyList(),
            )
        }
    // Restarts whenever cid changes. The card and team are fetched one after the other. A card
    // failure with no message shows the generic "Ошибка" text.
    LaunchedEffect(cid) {
        runCatching { ApiCrm.patientCard(cid) }
            .onSuccess {
                setCardTabViewCard(
                    card,
                    it,
                )
            }.onFailure { setCardTabViewError(error, it.message ?: "Ошибка") }
        // Runs even if the card request failed. A failed team request becomes an empty list, so
        // the team section simply stays hidden.
        setCardTabViewTeam(team, runCatching { ApiCrm.careTeam(cid) }.getOrDefault(emptyList()))
    }
    val c = cardTabViewCard(card)
    // Until a card arrives, a non-blank error replaces the skeleton. An empty error string means
    // the card is still loading.
    if (c == null) {
        val err = cardTabViewError(error)
        if (err.isNotBlank()) Text(err, Modifier.padding(Spacing.lg), color = danger) else SkeletonList()
        return
    }
    // Null when birth_date is absent or not in ISO yyyy-MM-dd form. Period.years counts only full
    // years, so the day before a birthday still gives the lower age.
    val age = runCatching { Period.between(LocalDate.parse(c.birth_date), LocalDate.now()).years }.getOrNull()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    c.full_name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // Null or blank contacts are dropped so no stray " · " separator appears. If both
                // are missing, the line is empty.
                MutedText(listOf(c.email, c.phone).filter { !it.isNullOrBlank() }.joinToString(" · "))
            }
            Surface(shape = pill, color = green.copy(alpha = 0.16f)) {
                Text(
                    STATUS_RU[c.status] ?: c.status,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = greenDark,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(Spacing.md))
        // A null active_drugs counts as zero, so the chip appears only for a positive count.
        if (showActions && (c.active_drugs ?: 0) > 0) {
            AssistChip(
                onClick = {},
                label = { Text("активных назначений: ${c.active_drugs}") },
            )
            Spacer(Modifier.height(Spacing.sm))
        }

        // Согласия (приватность)
        if (showActions) {
            // A card without ids uses a default IdsState. Any state not matched below, including
            // "unsigned", falls into the else message.
            val ids = c.ids ?: IdsState()
            val (msg, tone) =
                when (ids.state) {
                    "granted" ->
                        "ИДС подписано в клинике " +
                            formatDate(ids.signed_on.ifBlank { ids.at.take(10) }) to green
                    "refused" -> "Пациент заявил отказ от вмешательства: ${ids.details ?: ""}" to gold
                    "withdrawn" ->
                        "ИДС отозвано ${formatDate(ids.at.take(10))}. Записи приёмов и назначения закрыты." to
                            gold
                    else ->
                        "ИДС не подписано" +
                            (if (ids.state == "unsigned") " (отметка пациента в кабинете — не письменная форма)" else "") +
                            ". ИДС подписывается на бумаге в клинике при очном приёме — отметьте это с датой подписания." to
                            gold
                }
            NoticeBox(msg, tone)

            // Ввод факта подписания очно
            if (ids.state != "granted") {
                // These states are remembered inside the branch. They are discarded once the card
                // becomes "granted" and the branch leaves composition.
                val busy = remember { mutableStateOf(false) }
                val signError = remember { mutableStateOf("") }
                // Defaults to today as an ISO date string.
                val signDate = remember { mutableStateOf(LocalDate.now().toString()) }
                val scope = rememberCoroutineScope()
                DateField(
                    "Дата подписания в клинике",
                    cardTabViewDateValue(signDate),
                    { signDate.value = it },
                    Modifier.fillMaxWidth(),
                )
                // Disabled while busy so a second tap cannot send a duplicate request.
                TextButton(
                    onClick = {
                        cardTabViewSubmitSignDate(
                            scope,
                            busy,
                            cid,
                            signDate,
                            card,
                            signError,
                        )
                    },
                    enabled = !cardTabViewBusy(busy),
                ) { Text("Отметить подписание") }
                if (cardTabViewDateError(signError).isNotBlank()) {
                    Text(
                        cardTabViewDateError(signError),
                        color = danger,
                        fontSize = 12.sp,
                    )
                }
            }
            Spacer(Modifier.height(Spacing.sm))
        }
        // The colour follows trainer_share alone. doctors_share changes only the text.
        NoticeBox(
            "Передача сведений тренеру: " +
                (if (c.trainer_share) "разрешена" else "не разрешена") +
                " · врачам других организаций: " +
                (if (c.doctors_share) "разрешена" else "не разрешена"),
            if (c.trainer_share) green else gold,
        )
        Spacer(Modifier.height(Spacing.md))

        // Анкета и метрики
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                // Eight entries, chunked in pairs, make four rows. A lone last entry would take
                // the full row width through weight(1f).
                listOf(
                    "Пол" to
                        when (c.gender) {
                            "м" -> "мужской"
                            "ж" -> "женский"
                            else -> "—"
                        },
                    "Возраст" to (age?.let { "$it лет" } ?: "—"),
                    "Рост" to (c.height?.let { "${fmtNum(it)} см" } ?: "—"),
                    "Вес" to (c.weight?.let { "${fmtNum(it)} кг" } ?: "—"),
                    "ИМТ" to
                        (
                            c.bmi?.let {
                                // The BMI category is appended only when it is non-blank.
                                fmtNum(it) + (if (c.bmi_category.isNullOrBlank()) "" else " · ${c.bmi_category}")
                            } ?: "—"
                        ),
                    "Талия" to (c.waist?.let { "${fmtNum(it)} см" } ?: "—"),
                    "Первый приём" to formatDate(c.first_appointment),
                    "Последний приём" to formatDate(c.last_appointment),
                ).chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        row.forEach { (k, v) ->
                            Column(Modifier.weight(1f)) {
                                Text(
                                    k.uppercase(),
                                    color = MaterialTheme.colorScheme.outline,
                                    fontSize = 10.sp,
                                )
                                Text(v, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
                // Shown only when measured_at is set, because weight and waist come from that
                // measurement.
                if (!c.measured_at.isNullOrBlank())
                    MutedText(
                        "Вес и талия — из замеров от ${formatDate(c.measured_at)}",
                    )
            }
        }
        if (c.tags.isNotEmpty()) {
            Spacer(Modifier.height(Spacing.sm))
            MutedText("Теги: " + c.tags.joinToString(", "))
        }

        // Команда ухода
        if (cardTabViewTeam(team).isNotEmpty()) {
            BlockTitle("Команда")
            cardTabViewTeam(team).forEach { m ->
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    InitialsAvatar(m.full_name, 32)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(m.full_name, fontWeight = FontWeight.SemiBold)
                        // Any specialist_type other than "doctor" is labelled as a trainer.
                        MutedText(if (m.specialist_type == "doctor") "врач" else "тренер")
                    }
                }
            }
        }
        Spacer(Modifier.height(Spacing.md))
        MutedText("Печать карты и выгрузка анализов в таблицу — в веб-кабинете.")
    }
}
