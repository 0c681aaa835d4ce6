// The stand-in for the service's server (not the real one): its in-memory state, domain rules and seed.
package stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

typealias Row = MutableMap<String, Any?>

fun row(vararg p: Pair<String, Any?>): Row = mutableMapOf(*p)
val Row.id get() = this["id"] as Int
fun Row.s(k: String) = this[k] as? String ?: ""
fun Row.n(k: String) = (this[k] as? Number)?.toInt() ?: 0
fun Row.d(k: String) = (this[k] as? Number)?.toDouble()
fun day(off: Long = 0): String = LocalDate.now().plusDays(off).toString()
fun now(): String = LocalDateTime.now().withNano(0).toString()
fun at(off: Long, time: String) = "${day(off)}T$time:00"
fun daysTo(date: String) = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date.take(10))).toInt()

class Http(val code: Int, msg: String) : Exception(msg)
fun bad(m: String): Nothing = throw Http(400, m)
fun deny(m: String): Nothing = throw Http(403, m)
fun gone(m: String): Nothing = throw Http(404, m)
fun clash(m: String): Nothing = throw Http(409, m)

val STATUS_RU = mapOf("pending" to "ожидает", "confirmed" to "подтверждена", "cancelled" to "отменена", "completed" to "завершена")
val SERVICES = mapOf("consultation" to "Консультация", "training" to "Персональная тренировка")
val PRICES = mapOf("consultation" to 3000.0, "training" to 2000.0)
val FACILITIES = mapOf("Зал на Лесной" to 20, "Студия на Тверской" to 8)
val KB_CATS = listOf("nutrition" to "Питание", "training" to "Тренировки", "health" to "Здоровье", "cases" to "Разборы случаев")
val ACTIVITY = listOf(Triple("sedentary", "Сидячий образ жизни", 1.2), Triple("light", "Лёгкая активность (1–3 тренировки)", 1.375),
    Triple("moderate", "Умеренная (3–5 тренировок)", 1.55), Triple("high", "Высокая (6–7 тренировок)", 1.725))
val GOALS = listOf(Triple("loss", "Снижение веса", -0.15), Triple("keep", "Поддержание", 0.0), Triple("gain", "Набор массы", 0.1))
val INTAKE = listOf(
    Triple("general", "Общие сведения", listOf("goal" to "Цель", "lifestyle" to "Образ жизни", "sleep" to "Сон, часов")),
    Triple("health", "Здоровье", listOf("chronic" to "Хронические заболевания", "meds" to "Принимаемые препараты", "allergy" to "Аллергии")),
    Triple("nutrition", "Питание", listOf("meals" to "Приёмов пищи в день", "restrictions" to "Ограничения в питании")))
val ANABOLIC = Regex("нандролон|тестостерон|станозолол|метандиенон|оксандролон", RegexOption.IGNORE_CASE)

class State {
    var seq = 100
    fun nid() = ++seq
    val users = mutableListOf<Row>(); val links = mutableListOf<Row>(); val sessions = mutableMapOf<String, Int>()
    val appts = mutableListOf<Row>(); val msgs = mutableListOf<Row>(); val templates = mutableListOf<Row>()
    val notifs = mutableListOf<Row>(); val assigns = mutableListOf<Row>(); val records = mutableListOf<Row>()
    val panels = mutableListOf<Row>(); val controls = mutableListOf<Row>(); val presc = mutableListOf<Row>()
    val imaging = mutableListOf<Row>(); val kb = mutableListOf<Row>(); val earn = mutableListOf<Row>()
    val payouts = mutableListOf<Row>(); val recs = mutableListOf<Row>(); val groups = mutableListOf<Row>()
    val gmsgs = mutableListOf<Row>(); val gym = mutableListOf<Row>(); val workouts = mutableListOf<Row>()
    val files = mutableMapOf<String, Pair<String, ByteArray>>()
    val lic = mutableMapOf<Int, Row>(); val ids = mutableMapOf<Int, Row>()
    val exercises = mutableListOf<Row>(); val analyses = mutableListOf<Row>(); val markers = mutableListOf<Row>()
    val drugs = mutableListOf<Row>(); val foods = mutableListOf<Row>()

    fun user(id: Int) = users.find { it.id == id }
    fun name(id: Int) = user(id)?.s("full_name") ?: ""
    fun linked(spec: Int, client: Int) = links.any { it["specialist_id"] == spec && it["client_id"] == client }
    fun clientsOf(spec: Int) = links.filter { it["specialist_id"] == spec }.mapNotNull { l -> user(l.n("client_id"))?.let { it to l } }
    fun isDoctor(u: Row) = u["specialist_type"] == "doctor"

    fun userJson(u: Row): Row {
        val mine = assigns.filter { it["specialist_id"] == u.id }
        return (u + mapOf("is_specialist" to (u["role"] == "specialist"), "username" to u.s("email").substringBefore('@'),
            "avg_effectiveness" to if (mine.isEmpty()) 0.0 else mine.count { it["completed_at"] != null } * 100.0 / mine.size)).toMutableMap()
    }

    fun notify(uid: Int, type: String, title: String, body: String) {
        notifs += row("id" to nid(), "user_id" to uid, "type" to type, "title" to title, "body" to body, "is_read" to false, "created_at" to now())
    }

    // chat
    fun thread(a: Int, b: Int) = msgs.filter { (it["sender_id"] == a && it["recipient_id"] == b) || (it["sender_id"] == b && it["recipient_id"] == a) }
    fun msgJson(m: Row): Row = (m + ("sender_name" to name(m.n("sender_id")))).toMutableMap()
    fun markRead(spec: Int, client: Int) = msgs.filter { it["sender_id"] == client && it["recipient_id"] == spec && it["read_at"] == null }
        .forEach { it["read_at"] = now() }
    fun send(from: Int, to: Int, text: String, attach: String? = null): Row {
        val m = row("id" to nid(), "sender_id" to from, "recipient_id" to to, "content" to text, "attachment_path" to attach,
            "created_at" to now(), "read_at" to null)
        msgs += m
        StandIn.push(this, m)
        return m
    }

    // appointments
    fun apptJson(a: Row): Row {
        val c = user(a.n("client_id"))
        val starts = runCatching { LocalDateTime.parse("${a.s("scheduled_date")}T${a.s("scheduled_time")}").atZone(ZoneId.systemDefault()).toInstant().toString() }.getOrNull()
        return (a + mapOf("client_name" to c?.s("full_name"), "client_email" to c?.s("email"), "client_phone" to c?.s("phone"),
            "starts_at" to starts, "service_name" to (SERVICES[a.s("service_type")] ?: a.s("service_type")))).toMutableMap()
    }
    fun newAppt(s: Int, c: Int, type: String, date: String, t: String, end: String, st: String, fmt: String = "offline"): Row {
        val id = nid()
        return row("id" to id, "client_id" to c, "specialist_id" to s, "service_type" to type, "scheduled_date" to date, "scheduled_time" to t,
            "scheduled_end_time" to end, "status" to st, "comment" to "", "format" to fmt,
            "video_url" to if (fmt == "online") "https://meet.jit.si/ht-appointment-$id" else null, "reschedule_requested_at" to null,
            "reschedule_note" to null, "client_confirmed_at" to null, "disk_folder_created_at" to null, "cancelled_at" to null).also { appts += it }
    }
    fun busy(spec: Int, date: String, st: String, en: String, except: Int) = appts.any {
        it["specialist_id"] == spec && it.id != except && it["status"] != "cancelled" && it["scheduled_date"] == date &&
            it.s("scheduled_time") < en && st < it.s("scheduled_end_time").ifEmpty { it.s("scheduled_time") }
    }
    fun setStatus(a: Row, to: String) {
        val from = a.s("status")
        if (to !in STATUS_RU) bad("Неизвестный статус записи")
        val ok = when (to) { "confirmed" -> from == "pending"; "cancelled" -> from == "pending" || from == "confirmed"; "completed" -> from == "confirmed"; else -> false }
        if (!ok) clash("Запись в статусе «${STATUS_RU[from]}» нельзя перевести в «${STATUS_RU[to]}»")
        if (to == "completed" && daysTo(a.s("scheduled_date")) > 0) clash("Нельзя завершить запись до её даты")
        a["status"] = to
        if (to == "cancelled") a["cancelled_at"] = now()
        if (to == "completed") accrue(a)
        notify(a.n("client_id"), "appointment", "Запись ${STATUS_RU[to]}", "${SERVICES[a.s("service_type")]}, ${a.s("scheduled_date")} ${a.s("scheduled_time")}")
    }
    fun accrue(a: Row, status: String = "accrued", created: String = now()) {
        val spec = user(a.n("specialist_id"))!!
        val gross = PRICES[a.s("service_type")] ?: 0.0
        val com = gross * spec.n("_commission") / 100
        earn += row("id" to nid(), "_spec" to spec.id, "client_id" to a["client_id"], "gross_amount" to gross, "commission" to com,
            "amount" to gross - com, "status" to status, "note" to SERVICES[a.s("service_type")], "created_at" to created)
    }

    // licence
    fun licence(uid: Int) = lic.getOrPut(uid) { row("fields" to mutableMapOf<String, String>(), "_extract" to null, "_checked" to null) }
    fun licStatus(u: Row): Row {
        val l = licence(u.id)
        @Suppress("UNCHECKED_CAST") val f = l["fields"] as Map<String, String>
        val doc = isDoctor(u)
        val exp = f["license_expires_at"].orEmpty()
        val left = exp.takeIf { it.isNotBlank() }?.let { daysTo(it) }
        val checked = l["_checked"] as String?
        val recheck = checked?.let { LocalDate.parse(it).plusDays(90).toString() }
        val reason = when {
            !doc -> "not_doctor"; f["license_number"].isNullOrBlank() -> "no_license"; checked == null -> "not_confirmed"
            left != null && left < 0 -> "expired"; daysTo(recheck!!) < 0 -> "recheck_overdue"; else -> ""
        }
        val ok = reason == ""
        return row("is_doctor" to doc, "can_practice" to ok, "reason" to reason, "message" to when (reason) {
            "no_license" -> "Лицензия не указана. Доступны только консультации."
            "not_confirmed" -> "Лицензия ожидает подтверждения администратором. Доступны только консультации."
            "expired" -> "Срок действия лицензии истёк. Доступны только консультации."
            "recheck_overdue" -> "Просрочена плановая сверка с реестром. Доступны только консультации."
            else -> "" },
            "number" to f["license_number"].orEmpty(), "entity" to f["license_entity"].orEmpty(), "inn" to f["license_inn"].orEmpty(),
            "expires_at" to exp, "registry_checked_at" to (checked ?: ""), "recheck_due" to (recheck ?: ""),
            "address" to f["license_address"].orEmpty(), "works" to f["license_works"].orEmpty(), "has_document" to (l["_extract"] != null),
            "hasActive" to ok, "expiringSoon" to (ok && left != null && left <= 30), "daysLeft" to left)
    }
    fun canPractice(u: Row) = licStatus(u)["can_practice"] == true

    // activity and care
    fun lastActivity(cid: Int): String? = (msgs.filter { it["sender_id"] == cid }.map { it.s("created_at").take(10) } +
        workouts.filter { it["client_id"] == cid }.map { it.s("date") } +
        assigns.filter { it["client_id"] == cid && it["completed_at"] != null }.map { it.s("completed_at").take(10) } +
        gym.filter { it["client_id"] == cid }.map { it.s("visit_date") } +
        appts.filter { it["client_id"] == cid && it["status"] == "completed" }.map { it.s("scheduled_date") })
        .filter { daysTo(it) <= 0 }.maxOrNull()
    fun prescStatus(p: Row) = when {
        p["cancelled_at"] != null -> "cancelled"; p.s("end_date").isNotBlank() && daysTo(p.s("end_date")) < 0 -> "completed"
        daysTo(p.s("start_date")) > 0 -> "planned"; else -> "active"
    }
    // visibility: care_team (the client's specialists) or doctor (doctors only; doctor_only on records); the author always sees
    fun sees(viewer: Row, vis: String, author: Int) = author == viewer.id || vis == "care_team" || (vis in listOf("doctor", "doctor_only") && isDoctor(viewer))

    init { seed() }

    private fun seed() {
        fun person(id: Int, email: String, pw: String, fio: String, role: String, type: String, vararg x: Pair<String, Any?>) {
            val p = fio.split(' ')
            users += row("id" to id, "email" to email, "_pw" to pw, "_verified" to true, "phone" to "+7 900 000-00-0$id", "full_name" to fio,
                "first_name" to p[1], "last_name" to p[0], "role" to role, "specialist_type" to type, "avatar_path" to null,
                "created_at" to at(-400L + id, "10:00"), "document_accepted" to (role != "specialist"), "agency_accepted_at" to null, *x)
        }
        val spec = arrayOf("rating" to 4.8, "target_rating_min" to 4.5, "target_rating_max" to 5.0, "pre_consult_target" to 80, "program_adherence_target" to 70, "_commission" to 15)
        person(1, "doctor@example.com", "doctor123", "Волкова Анна Сергеевна", "specialist", "doctor", *spec, "_crm_until" to day(30))
        person(2, "trainer@example.com", "trainer123", "Петров Игорь Андреевич", "specialist", "trainer", *spec)
        person(3, "nutritionist@example.com", "nutri123", "Смирнова Елена Викторовна", "specialist", "nutritionist", *spec)
        users.find { it.id == 1 }!!.apply { this["document_accepted"] = true; this["agency_accepted_at"] = at(-300, "12:00") }
        fun client(id: Int, email: String, fio: String, g: String, birth: String, h: Double, w: Double, vararg x: Pair<String, Any?>) =
            person(id, email, "client123", fio, "client", "", "_gender" to g, "_birth" to birth, "_height" to h, "_weight" to w,
                "_waist" to w + 8, "_measured" to day(-14), "_consent" to at(-60, "09:00"), "_tags" to listOf<String>(), *x)
        client(4, "client@example.com", "Кузнецова Мария Олеговна", "female", "1992-05-14", 165.0, 61.0, "_cycle_start" to day(-10), "_cycle_len" to 28,
            "_tags" to listOf("ЗОЖ", "дефицит железа"), "_trainer_share" to true,
            "_intake" to mapOf("goal" to "Больше энергии", "sleep" to "7", "chronic" to "нет", "allergy" to "пенициллин", "meals" to "3"))
        client(5, "dmitry.ivanov@example.com", "Иванов Дмитрий Павлович", "male", "1988-11-02", 180.0, 86.0,
            "_intake" to mapOf("goal" to "Снизить вес", "meds" to "нет", "restrictions" to "без лактозы"))
        client(6, "olga.sokolova@example.com", "Соколова Ольга Игоревна", "female", "1995-03-21", 170.0, 68.0, "_trainer_share" to true)
        client(7, "alexey.morozov@example.com", "Морозов Алексей Николаевич", "male", "1979-07-09", 176.0, 92.0)
        listOf(Triple(1, 4, -60L), Triple(2, 4, -40L), Triple(1, 5, -30L), Triple(3, 5, -20L), Triple(2, 6, -25L), Triple(3, 6, -50L),
            Triple(1, 7, -90L), Triple(2, 7, -45L)).forEach { (s, c, o) -> links += row("specialist_id" to s, "client_id" to c, "assigned_at" to at(o, "10:00")) }

        fun appt(s: Int, c: Int, type: String, off: Long, t: String, end: String, st: String, fmt: String = "offline") {
            val a = newAppt(s, c, type, day(off), t, end, st, fmt)
            if (st == "confirmed") a["client_confirmed_at"] = at(off - 1, "20:00")
            if (st == "completed") accrue(a, "accrued", at(off, end))
        }
        appt(1, 4, "consultation", 0, "10:00", "10:45", "confirmed", "online"); appt(1, 5, "consultation", 1, "11:00", "11:45", "pending")
        appt(1, 7, "consultation", -15, "09:00", "09:45", "completed"); appt(1, 5, "consultation", 4, "15:00", "15:45", "pending")
        appt(2, 4, "training", 0, "18:00", "19:00", "confirmed"); appt(2, 6, "training", 2, "08:00", "09:00", "pending")
        appt(2, 7, "training", -12, "19:00", "20:00", "completed"); appt(2, 6, "training", 5, "08:00", "09:00", "confirmed")
        appt(3, 6, "consultation", 0, "12:00", "12:40", "confirmed", "online"); appt(3, 5, "consultation", 1, "13:00", "13:40", "pending")
        appt(3, 6, "consultation", -7, "12:00", "12:40", "completed")
        for (s in 1..3) {
            val c = if (s == 3) 6 else 4
            earn += row("id" to nid(), "_spec" to s, "client_id" to c, "gross_amount" to 2000.0, "commission" to 300.0, "amount" to 1700.0,
                "status" to "paid", "note" to "Оплаченная консультация", "created_at" to at(-40, "12:00"))
            payouts += row("id" to nid(), "_spec" to s, "amount" to 1700.0, "status" to "paid", "method" to "bank", "note" to "Выплата за период",
                "period_from" to day(-60), "period_to" to day(-31), "paid_at" to at(-25, "15:00"), "created_at" to at(-30, "10:00"))
        }

        fun m(from: Int, to: Int, text: String, off: Long, time: String, read: Boolean) {
            msgs += row("id" to nid(), "sender_id" to from, "recipient_id" to to, "content" to text, "attachment_path" to null,
                "created_at" to at(off, time), "read_at" to if (read) at(off, time) else null)
        }
        m(4, 1, "Здравствуйте! Сдала анализы, посмотрите, пожалуйста.", -1, "09:10", true)
        m(1, 4, "Добрый день, посмотрю сегодня.", -1, "09:30", true)
        m(4, 1, "Спасибо! Когда удобно созвониться?", 0, "08:05", false)
        m(5, 1, "Нужно ли что-то взять с собой на приём?", 0, "07:40", false)
        m(2, 4, "План на неделю — в назначениях.", -3, "19:00", true); m(4, 2, "Получила, спасибо!", -3, "19:20", true)
        m(6, 2, "Можно перенести тренировку на вечер?", 0, "07:15", false)
        m(3, 6, "Как идёт дневник питания?", -2, "11:00", true); m(6, 3, "Заполняю каждый день.", -2, "12:30", true)
        m(5, 3, "Что можно на перекус?", 0, "06:50", false)
        for (s in 1..3) {
            notifs += row("id" to nid(), "user_id" to s, "type" to "system", "title" to "Добро пожаловать в кабинет", "body" to "Заполните профиль и расписание.", "is_read" to true, "created_at" to at(-30, "10:00"))
            notifs += row("id" to nid(), "user_id" to s, "type" to "appointment", "title" to "Новая заявка на приём", "body" to "Клиент просит подтвердить запись.", "is_read" to false, "created_at" to at(-1, "18:00"))
            notifs += row("id" to nid(), "user_id" to s, "type" to "message", "title" to "Новое сообщение", "body" to "У вас непрочитанные сообщения в чате.", "is_read" to false, "created_at" to at(0, "07:00"))
        }
        templates += row("id" to nid(), "_owner" to 1, "title" to "Анализы получены", "text" to "Добрый день! Результаты анализов получила, посмотрю и отвечу сегодня.")
        templates += row("id" to nid(), "_owner" to 2, "title" to "Разминка", "text" to "Не забудьте разминку 10 минут перед тренировкой.")

        listOf("Приседания со штангой" to "Базовое упражнение на ноги", "Жим лёжа" to "Грудные мышцы и трицепс", "Становая тяга" to "Задняя цепь",
            "Подтягивания" to "Широчайшие мышцы спины", "Выпады с гантелями" to "Ноги и ягодицы", "Планка" to "Мышцы кора")
            .forEachIndexed { i, (n, d) -> exercises += row("id" to i + 1, "name" to n, "description" to d, "video_url" to "") }
        listOf("Общий анализ крови", "Ферритин", "Глюкоза натощак", "Витамин D (25-OH)", "ТТГ", "Липидный профиль")
            .forEachIndexed { i, n -> analyses += row("id" to i + 1, "name" to n) }
        listOf(listOf("ferritin", "Ферритин", "нг/мл", "Обмен железа", 15.0, 150.0), listOf("hgb", "Гемоглобин", "г/л", "Общий анализ крови", 120.0, 150.0),
            listOf("vitd", "Витамин D (25-OH)", "нг/мл", "Витамины", 30.0, 100.0), listOf("glucose", "Глюкоза", "ммоль/л", "Биохимия", 3.9, 5.6),
            listOf("chol", "Холестерин общий", "ммоль/л", "Биохимия", null, 5.2), listOf("tsh", "ТТГ", "мМЕ/л", "Гормоны", 0.4, 4.0))
            .forEachIndexed { i, x -> markers += row("id" to i + 1, "code" to x[0], "name" to x[1], "unit" to x[2], "category" to x[3], "_low" to x[4], "_high" to x[5]) }
        listOf("Ферретаб комп." to "Препараты железа", "Мальтофер" to "Препараты железа", "Аквадетрим (колекальциферол)" to "Витамины",
            "Метформин" to "Сахароснижающие", "Омепразол" to "Ингибиторы протонной помпы", "Трамадол" to "Сильнодействующие",
            "Феназепам" to "Сильнодействующие", "Прегабалин" to "Сильнодействующие")
            .forEach { (n, c) -> drugs += row("name" to n, "category" to c, "_strong" to (c == "Сильнодействующие")) }
        listOf(listOf("Гречка отварная", "", 110, 4.2, 1.1, 21.3), listOf("Куриная грудка", "", 113, 23.6, 1.9, 0.4), listOf("Творог 5%", "Простоквашино", 121, 17.2, 5.0, 1.8),
            listOf("Овсяные хлопья", "Геркулес", 352, 12.3, 6.2, 61.8), listOf("Яйцо куриное", "", 157, 12.7, 11.5, 0.7), listOf("Банан", "", 96, 1.5, 0.5, 21.0),
            listOf("Йогурт греческий 2%", "Epica", 66, 9.0, 2.0, 3.5), listOf("Лосось слабосолёный", "", 202, 22.0, 12.5, 0.0))
            .forEach { foods += row("name" to it[0], "brand" to it[1], "kcal_100g" to it[2], "protein_100g" to it[3], "fat_100g" to it[4], "carbs_100g" to it[5]) }

        fun assign(s: Int, c: Int, type: String, title: String, data: Any, off: Long, done: Long? = null, due: String = "") {
            assigns += row("id" to nid(), "specialist_id" to s, "client_id" to c, "assignment_type" to type, "title" to title, "data" to data,
                "repeat_days" to 0, "due_date" to due, "created_at" to at(off, "12:00"), "completed_at" to done?.let { at(it, "20:00") })
        }
        assign(2, 4, "training_plan", "Силовая: ноги", mapOf("exercises" to listOf(mapOf("name" to "Приседания со штангой", "sets" to 4, "reps" to 8, "weight" to 40,
            "rest_seconds" to 120, "note" to "", "exercise_id" to 1)), "cardio" to listOf(mapOf("when" to "after", "machine" to "Беговая дорожка", "minutes" to 15))), -3)
        assign(2, 6, "step_plan", "10 000 шагов", mapOf("mode" to "specific", "daily_goal" to 10000, "weekdays" to listOf(1, 2, 3, 4, 5),
            "period_from" to day(-7), "period_to" to day(21)), -7, -1)
        assign(1, 5, "analysis", "Анализы перед приёмом", mapOf("analyses" to listOf(mapOf("id" to 1, "name" to "Общий анализ крови"), mapOf("id" to 3, "name" to "Глюкоза натощак"))), -2, null, day(7))
        assign(3, 6, "nutrition_plan", "Рацион на 2 недели", mapOf("text" to "Завтрак: овсянка с ягодами. Обед: гречка и курица. Ужин: рыба и овощи.",
            "period_from" to day(-5), "period_to" to day(9)), -5)
        assign(1, 4, "recommendation", "Витамин D", mapOf("text" to "Витамин D по схеме, контроль уровня через 2 месяца."), -20, -5)

        fun control(s: Int, c: Int, type: String, title: String, due: Long, st: String) {
            controls += row("id" to nid(), "specialist_id" to s, "client_id" to c, "task_type" to type, "title" to title, "due_date" to day(due),
                "status" to st, "comment" to "", "created_at" to at(-20, "10:00"), "done_at" to if (st == "done") at(due, "12:00") else null)
        }
        control(1, 5, "analysis", "Контроль глюкозы натощак", -2, "planned"); control(1, 4, "analysis", "Повторить ферритин", 14, "planned")
        control(2, 4, "measure", "Замеры талии и бёдер", 3, "planned"); control(1, 7, "visit", "Контроль давления", -10, "done")
        control(2, 6, "measure", "Контрольное взвешивание", -1, "planned")

        fun record(d: Int, c: Int, off: Long, type: String, vis: String, vararg x: Pair<String, Any?>) {
            records += row("id" to nid(), "client_id" to c, "doctor_id" to d, "date" to day(off), "record_type" to type, "complaints" to "", "objective" to "",
                "diagnosis" to "", "prescriptions" to "", "trainer_notes" to "", "control_plan" to "", "comment" to "", "file_path" to "",
                "visibility" to vis, "sent_to_client_at" to null, "studio_id" to null, "client_consent" to true, "_knowledge_at" to null, *x)
        }
        record(1, 4, -20, "consultation", "care_team", "complaints" to "Усталость, выпадение волос", "objective" to "Бледность кожи, ЧСС 78",
            "diagnosis" to "Железодефицитное состояние", "prescriptions" to "Препараты железа 2 месяца", "control_plan" to "Ферритин через 2 месяца",
            "sent_to_client_at" to at(-20, "13:00"))
        record(1, 5, -30, "consultation", "doctor_only", "complaints" to "Жажда, набор веса", "diagnosis" to "Предиабет", "control_plan" to "Глюкоза натощак через месяц")
        record(2, 4, -6, "training_note", "care_team", "trainer_notes" to "Техника приседа стабильна, можно добавлять вес.")

        fun panel(c: Int, off: Long, lab: String, vararg r: Pair<Int, Double>) {
            panels += row("id" to nid(), "client_id" to c, "date" to day(off), "lab_name" to lab, "comment" to "", "visibility" to "care_team", "_author" to 1,
                "results" to r.map { (mk, v) -> row("id" to nid(), "marker_id" to mk, "value" to v, "text_value" to "", "ref_low" to null, "ref_high" to null) })
        }
        panel(4, -60, "Инвитро", 1 to 12.0, 2 to 118.0); panel(4, -20, "Инвитро", 1 to 25.0, 2 to 126.0, 3 to 22.0)
        panel(5, -30, "Гемотест", 4 to 6.3, 5 to 5.8)

        presc += row("id" to nid(), "_client" to 4, "_doctor" to 1, "drug_name" to "Ферретаб комп.", "dosage" to "1 капсула", "regimen" to "1 раз в день",
            "start_date" to day(-20), "end_date" to day(40), "comment" to "", "visibility" to "care_team", "cancelled_at" to null, "strong_confirmed_at" to null,
            "basis" to "visit", "basis_date" to day(-20), "basis_place" to "Кабинет врача", "basis_note" to "")
        presc += row("id" to nid(), "_client" to 5, "_doctor" to 1, "drug_name" to "Метформин", "dosage" to "500 мг", "regimen" to "2 раза в день",
            "start_date" to day(-30), "end_date" to day(-1), "comment" to "", "visibility" to "doctor", "cancelled_at" to null, "strong_confirmed_at" to null,
            "basis" to "visit", "basis_date" to day(-30), "basis_place" to "Кабинет врача", "basis_note" to "")

        files["/uploads/imaging/thyroid-us.txt"] = "text/plain; charset=utf-8" to "УЗИ щитовидной железы: без патологии.".toByteArray()
        files["/uploads/license/1/extract.txt"] = "text/plain; charset=utf-8" to "Выписка из реестра лицензий".toByteArray()
        imaging += row("id" to nid(), "_client" to 4, "study_type" to "УЗИ щитовидной железы", "date" to day(-200), "clinic" to "Клиника «Здоровье»",
            "conclusion" to "Без патологии", "comment" to "", "files" to listOf<Row>())
        imaging += row("id" to nid(), "_client" to 4, "study_type" to "УЗИ щитовидной железы", "date" to day(-20), "clinic" to "Клиника «Здоровье»",
            "conclusion" to "Без динамики", "comment" to "Контроль через год", "files" to listOf(row("id" to nid(), "file_path" to "/uploads/imaging/thyroid-us.txt", "title" to "Заключение")))
        imaging += row("id" to nid(), "_client" to 5, "study_type" to "ЭКГ", "date" to day(-30), "clinic" to "Поликлиника №3",
            "conclusion" to "Синусовый ритм, ЧСС 72", "comment" to "", "files" to listOf<Row>())

        fun w(c: Int, off: Long, vararg it: List<Any>) {
            workouts += row("client_id" to c, "date" to day(off), "items" to it.map { row("name" to it[0], "weight" to it[1], "reps" to it[2], "sets" to it[3]) })
        }
        w(4, -7, listOf("Приседания со штангой", 40.0, 8, 4), listOf("Жим лёжа", 25.0, 10, 3))
        w(4, -3, listOf("Приседания со штангой", 42.5, 8, 4), listOf("Выпады с гантелями", 10.0, 12, 3))
        w(6, -2, listOf("Становая тяга", 50.0, 6, 3))

        kb += row("id" to nid(), "title" to "Дефицит железа: на что смотреть", "summary" to "Ферритин, гемоглобин и симптомы", "body" to "Ферритин ниже 30 нг/мл при симптомах — повод к коррекции.",
            "category" to "health", "_author" to 1, "is_published" to 1)
        kb += row("id" to nid(), "title" to "Разминка перед силовой", "summary" to "10 минут, которые берегут суставы", "body" to "Суставная гимнастика, лёгкое кардио, разминочные подходы.",
            "category" to "training", "_author" to 2, "is_published" to 1)
        kb += row("id" to nid(), "title" to "Белок в рационе", "summary" to "Сколько и откуда", "body" to "1,2–2 г белка на кг массы тела в зависимости от цели.",
            "category" to "nutrition", "_author" to 3, "is_published" to 1)

        groups += row("id" to nid(), "title" to "Утренняя группа", "owner_id" to 2, "_members" to mutableListOf(2, 4, 6), "created_at" to at(-10, "08:00"))
        gmsgs += row("id" to nid(), "group_id" to groups.last().id, "sender_id" to 2, "content" to "Завтра собираемся в 8:00.", "attachment_path" to null, "created_at" to at(-1, "21:00"))

        recs += row("id" to nid(), "_spec" to 1, "client_id" to 5, "specialist_type" to "trainer", "promo_code" to "HT-DOC5TR", "created_at" to at(-12, "10:00"),
            "expires_at" to day(2), "converted_at" to null, "revenue" to 0.0)
        recs += row("id" to nid(), "_spec" to 3, "client_id" to 6, "specialist_type" to "doctor", "promo_code" to "HT-NUT6DR", "created_at" to at(-50, "10:00"),
            "expires_at" to day(-36), "converted_at" to at(-45, "10:00"), "revenue" to 3000.0)
        gym += row("client_id" to 4, "visit_date" to day(0), "facility" to "Зал на Лесной"); gym += row("client_id" to 4, "visit_date" to day(2), "facility" to "Зал на Лесной")
        gym += row("client_id" to 6, "visit_date" to day(1), "facility" to "Зал на Лесной"); gym += row("client_id" to 7, "visit_date" to day(1), "facility" to "Студия на Тверской")
        ids[4] = row("state" to "granted", "at" to at(-60, "09:00"), "via" to "paper", "details" to null, "signed_on" to day(-60))
        licence(1).apply {
            this["fields"] = mutableMapOf("license_number" to "ЛО-77-01-012345", "license_issued_by" to "Департамент здравоохранения г. Москвы",
                "license_issued_at" to "2020-03-15", "license_expires_at" to day(20), "license_scope" to "терапия, эндокринология",
                "license_entity" to "ИП Волкова А. С.", "license_inn" to "771234567890", "license_ogrn" to "320774600012345",
                "license_address" to "г. Москва, ул. Лесная, д. 5", "license_works" to "терапия; эндокринология", "license_profile" to "эндокринология",
                "license_role" to "own")
            this["_extract"] = "/uploads/license/1/extract.txt"; this["_checked"] = day(-30)
        }
    }
}
