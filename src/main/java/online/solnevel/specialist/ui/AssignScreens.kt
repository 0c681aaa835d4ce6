package online.solnevel.specialist.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.LocalDrink
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Science
import androidx.compose.ui.graphics.vector.ImageVector

/** Тип назначения → (подпись, иконка). */
private val TYPE_META: Map<String, Pair<String, ImageVector>> = mapOf(
    "training_plan" to ("Тренировка" to Icons.Filled.FitnessCenter),
    "analysis" to ("Анализы" to Icons.Filled.Science),
    "nutrition_plan" to ("Питание" to Icons.Filled.Restaurant),
    "recommendation" to ("Рекомендация" to Icons.AutoMirrored.Filled.Assignment),
    "medication" to ("Медикаменты" to Icons.Filled.Medication),
    "step_plan" to ("Шаги" to Icons.AutoMirrored.Filled.DirectionsWalk),
    "sport_nutrition" to ("Спортпит" to Icons.Filled.LocalDrink),
)

/** Кардио-аппараты (id + название). */
private val CARDIO_MACHINES = listOf(
    "treadmill" to "Беговая дорожка",
    "elliptical" to "Эллипс",
    "bike" to "Велотренажёр",
    "rower" to "Гребной тренажёр",
    "stepper" to "Степпер",
    "climber" to "Климбер",
)

/** Отдых между подходами (сек). */
private val REST_CHOICES = listOf(
    60 to "1 мин", 90 to "1,5 мин", 120 to "2 мин", 150 to "2,5 мин", 180 to "3 мин",
)

/** Варианты спортивного питания. */
private val SPORT_NUTRITION_OPTIONS = listOf(
    "Протеин", "Креатин", "Витамины", "Аргинин", "BCAA",
    "Глютамин", "L-карнитин", "Амилопектин", "Гейнер", "Цитруллин",
)

/**
 * Short weekday labels, Monday through Sunday, one entry per day. Unlike the other tables in this
 * file, it pairs no id with each label, so a day is known only by its position in the list.
 */
private val STEP_WEEKDAYS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/** Приёмы пищи (breakfast/snack1/lunch/snack2/dinner/other). */
private val MEAL_TYPES = listOf(
    "breakfast" to "Завтрак",
    "snack1" to "Перекус 1",
    "lunch" to "Обед",
    "snack2" to "Перекус 2",
    "dinner" to "Ужин",
    "other" to "Другое",
)
