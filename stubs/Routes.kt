// The stand-in for the service's server (not the real one): the routes of /api/cabinet and /api/crm.
package stubs

import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import java.util.UUID
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.serialization.json.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.RecordedRequest

const val COOKIE = "ht_session"
val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
val TIME = Regex("([01]\\d|2[0-3]):[0-5]\\d")
val ATYPES = listOf("training_plan", "analysis", "nutrition_plan", "sport_nutrition", "step_plan", "recommendation", "medication")
val ROLES = mapOf("own" to "На своей лицензии (ИП или своя клиника)", "employee" to "По лицензии клиники-работодателя")
val RFIELDS = listOf("complaints", "objective", "diagnosis", "prescriptions", "trainer_notes", "control_plan", "comment")

class Route(val m: String, val pat: List<String>, val h: Ctx.() -> Any?)
class Part(val name: String, val file: String?, val type: String, val bytes: ByteArray)

fun JsonObject.p(k: String) = this[k] as? JsonPrimitive
fun JsonObject.arr(k: String): List<JsonObject> = (this[k] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
fun Double.fmt() = if (this % 1 == 0.0) toInt().toString() else toString()

class Ctx(val r: RecordedRequest, val a: List<String>, val s: State) {
    val b: JsonObject by lazy { r.body.readUtf8().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject } }
    val token = r.getHeader("Cookie")?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
    val user get() = token?.let { s.sessions[it] }?.let { s.user(it) }
    val sp: Row get() = (user ?: throw Http(401, "Войдите в кабинет")).also { if (it["role"] != "specialist") deny("Кабинет доступен только специалистам") }
    val uid get() = sp.id
    val doctor get() = s.isDoctor(sp)
    fun q(k: String) = r.requestUrl!!.queryParameter(k).orEmpty().trim()
    fun i(n: Int) = a[n].toIntOrNull() ?: gone("Не найдено")
    fun str(k: String) = b.p(k)?.contentOrNull?.trim() ?: ""
    fun int(k: String) = b.p(k)?.intOrNull
    fun ids(k: String) = (b[k] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.intOrNull }.distinct()
    fun client(cid: Int): Row = uid.let { me -> s.user(cid)?.takeIf { s.linked(me, cid) } } ?: gone("Клиент не найден")
    fun own(list: List<Row>, id: Int, key: String, missing: String) = list.find { it.id == id && it[key] == uid } ?: gone(missing)
    fun date(v: String, what: String): String = runCatching { LocalDate.parse(v).toString() }.getOrElse { bad("$what: нужна дата в формате ГГГГ-ММ-ДД") }
    // A record's date as the editor sends it, ДД.ММ.ГГГГ or ГГГГ-ММ-ДД; kept as ГГГГ-ММ-ДД.
    fun recDate(v: String) = date(Regex("""(\d{2})\.(\d{2})\.(\d{4})""").matchEntire(v)?.destructured?.let { (d, m, y) -> "$y-$m-$d" } ?: v, "Дата приёма")
    fun optDate(k: String, what: String) = str(k).let { if (it.isEmpty()) "" else date(it, what) }
    fun time(v: String) = v.also { if (!TIME.matches(it)) bad("Время в формате ЧЧ:ММ") }
    fun text(k: String = "content") = str(k).also {
        if (it.isEmpty()) bad("Пустое сообщение")
        if (it.length > 4000) bad("Сообщение длиннее 4000 символов")
    }

    fun file(): Pair<Part, List<Part>> {
        val bnd = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: bad("Ожидается multipart/form-data")
        val out = mutableListOf<Part>()
        MultipartReader(r.body, bnd).use { mr ->
            while (true) {
                val p = mr.nextPart() ?: break
                val cd = p.headers["Content-Disposition"].orEmpty()
                fun attr(k: String) = Regex("""(?:^|;)\s*$k="([^"]*)"""").find(cd)?.groupValues?.get(1)
                out += Part(attr("name").orEmpty(), attr("filename"), p.headers["Content-Type"] ?: "application/octet-stream", p.body.readByteArray())
            }
        }
        val f = out.find { it.file != null && it.bytes.isNotEmpty() } ?: bad("Файл не получен")
        if (f.bytes.size > 10 shl 20) throw Http(413, "Файл больше 10 МБ")
        return f to out
    }

    fun store(dir: String, p: Part): String {
        val path = "/uploads/$dir/${UUID.randomUUID().toString().take(8)}-${(p.file ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        s.files[path] = p.type to p.bytes
        return path
    }

    fun move(ap: Row, d: String, t: String, e: String) {
        if (ap.s("status") != "pending" && ap.s("status") != "confirmed") clash("Перенести можно только активную запись")
        val date = date(d, "Дата")
        if (daysTo(date) < 0) bad("Нельзя перенести запись в прошлое")
        val st = time(t.ifEmpty { ap.s("scheduled_time") })
        val en = e.ifEmpty {
            runCatching { java.time.LocalTime.parse(st).plus(java.time.Duration.between(java.time.LocalTime.parse(ap.s("scheduled_time")),
                java.time.LocalTime.parse(ap.s("scheduled_end_time")))).toString() }.getOrDefault("")
        }
        if (en.isNotEmpty() && time(en) <= st) bad("Окончание должно быть позже начала")
        if (s.busy(uid, date, st, en.ifEmpty { st }, ap.id)) clash("На это время уже есть запись")
        ap.putAll(mapOf("scheduled_date" to date, "scheduled_time" to st, "scheduled_end_time" to en, "reschedule_requested_at" to null, "client_confirmed_at" to null))
        s.notify(ap.n("client_id"), "appointment", "Запись перенесена", "${SERVICES[ap.s("service_type")]}: $date $st")
    }

    fun card(c: Row): Map<String, Any?> {
        val h = c.d("_height"); val w = c.d("_weight")
        val bmi = if (h != null && w != null && h > 0) Math.round(w / (h / 100).pow(2) * 10) / 10.0 else null
        val ap = s.appts.filter { it["client_id"] == c.id && it["status"] != "cancelled" }.map { it.s("scheduled_date") }
        val last = s.lastActivity(c.id)
        return mapOf("id" to c.id, "full_name" to c["full_name"], "email" to c["email"], "phone" to c["phone"], "gender" to mapOf("male" to "м", "female" to "ж")[c["_gender"]],
            "birth_date" to c["_birth"], "status" to if (last != null && -daysTo(last) < 30) "active" else "inactive", "height" to h, "weight" to w,
            "bmi" to bmi, "bmi_category" to when { bmi == null -> ""; bmi < 18.5 -> "Дефицит массы"; bmi < 25 -> "Норма"; bmi < 30 -> "Избыточная масса"; else -> "Ожирение" },
            "waist" to c["_waist"], "measured_at" to c["_measured"], "first_appointment" to ap.minOrNull(), "last_appointment" to ap.filter { daysTo(it) <= 0 }.maxOrNull(),
            "tags" to c["_tags"], "consult_consent_at" to c["_consent"], "active_drugs" to s.presc.count { it["_client"] == c.id && s.prescStatus(it) == "active" },
            "ids" to s.ids[c.id], "trainer_share" to (c["_trainer_share"] == true), "doctors_share" to (c["_doctors_share"] == true))
    }

    fun licInfo(u: Row) = mapOf("status" to s.licStatus(u), "fields" to s.licence(u.id)["fields"], "extract" to (s.licence(u.id)["_extract"] != null),
        "roles" to ROLES, "consult_only_allowed" to listOf("Консультации", "Чат с клиентом", "Рекомендации по образу жизни"),
        "license_required_for" to listOf("Диагноз", "Назначение препаратов", "План контроля"))

    fun canRecommend(cid: Int, type: String) = s.links.none { it["client_id"] == cid && s.user(it.n("specialist_id"))?.get("specialist_type") == type } &&
        s.recs.none { it["client_id"] == cid && it["specialist_type"] == type && it["converted_at"] == null && daysTo(it.s("expires_at")) >= 0 }

    fun appt() = own(s.appts, i(0), "specialist_id", "Запись не найдена")
    fun group() = s.groups.find { it.id == i(0) && uid in (it["_members"] as List<*>) } ?: gone("Группа не найдена")
    fun groupJson(g: Row) = g + mapOf("owner_name" to s.name(g.n("owner_id")), "members_count" to (g["_members"] as List<*>).size,
        "last_message_at" to s.gmsgs.filter { it["group_id"] == g.id }.maxOfOrNull { it.s("created_at") })
    fun gm(m: Row) = m + ("sender_name" to s.name(m.n("sender_id")))
    fun gpost(g: Int, text: String, attach: String?) = row("id" to s.nid(), "group_id" to g, "sender_id" to uid, "content" to text,
        "attachment_path" to attach, "created_at" to now()).also { s.gmsgs += it }
    fun ctl() = s.controls.find { it.id == i(0) && s.linked(uid, it.n("client_id")) } ?: gone("Задача не найдена")
    fun ctlJson(t: Row): Map<String, Any?> {
        val late = t["status"] == "planned" && daysTo(t.s("due_date")) < 0
        return t + mapOf("specialist_name" to s.name(t.n("specialist_id")), "client_name" to s.name(t.n("client_id")),
            "overdue" to late, "status" to if (late) "overdue" else t["status"], "due_at" to t["due_date"])
    }
    fun rec() = s.records.find { it.id == i(0) && s.linked(uid, it.n("client_id")) } ?: gone("Запись не найдена")
    fun author(r: Row, what: String) { if (r["doctor_id"] != uid) deny("$what может только автор записи") }
    fun recJson(r: Row): Map<String, Any?> {
        val ok = s.sees(sp, r.s("visibility"), r.n("doctor_id"))
        val base = r + mapOf("doctor_name" to s.name(r.n("doctor_id")), "restricted" to !ok)
        return if (ok) base else base + (RFIELDS + "file_path").associateWith { "" }
    }
    fun clinical(diag: String, presc: String) {
        if (diag.isEmpty() && presc.isEmpty()) return
        if (!doctor) deny("Диагноз и назначения записывает только врач")
        if (!s.canPractice(sp)) deny("Диагноз и назначения доступны с подтверждённой лицензией")
    }
    fun prJson(p: Row) = p + mapOf("status" to s.prescStatus(p), "doctor_name" to s.name(p.n("_doctor")))
    fun result(r: Row, date: String): Map<String, Any?> {
        val m = s.markers.first { it.id == r.n("marker_id") }
        val lo = r.d("ref_low") ?: m.d("_low"); val hi = r.d("ref_high") ?: m.d("_high"); val v = r.d("value")
        return r + mapOf("unit" to m["unit"], "ref_low" to lo, "ref_high" to hi, "marker_name" to m["name"], "category" to m["category"], "date" to date,
            "ref_display" to when { lo != null && hi != null -> "${lo.fmt()}–${hi.fmt()} ${m["unit"]}"; hi != null -> "< ${hi.fmt()} ${m["unit"]}"; lo != null -> "> ${lo.fmt()} ${m["unit"]}"; else -> "" },
            "ref_label" to when { v == null -> ""; lo != null && v < lo -> "ниже нормы"; hi != null && v > hi -> "выше нормы"; else -> "норма" })
    }
    @Suppress("UNCHECKED_CAST")
    fun panels(cid: Int) = s.panels.filter { it["client_id"] == cid && s.sees(sp, it.s("visibility"), it.n("_author")) }.sortedBy { it.s("date") }
        .map { p -> p + ("results" to (p["results"] as List<Row>).map { result(it, p.s("date")) }) }
    @Suppress("UNCHECKED_CAST")
    fun wlog(cid: Int): Map<String, Any?> {
        fun vol(xs: List<Row>) = xs.sumOf { (it.d("weight") ?: 0.0) * ((it["reps"] as? Int) ?: 0) * ((it["sets"] as? Int) ?: 1) }
        val days = s.workouts.filter { it["client_id"] == cid }.sortedByDescending { it.s("date") }
        val all = days.flatMap { d -> (d["items"] as List<Row>).map { d.s("date") to it } }
        return mapOf("days" to days.map { mapOf("date" to it["date"], "items" to it["items"], "volume" to vol(it["items"] as List<Row>)) },
            "exercises" to all.map { it.second.s("name") }.distinct().sorted(),
            "progress" to all.groupBy { it.second.s("name") }.mapValues { (_, xs) ->
                xs.groupBy { it.first }.toSortedMap().map { (d, sets) -> mapOf("log_date" to d, "weight" to sets.mapNotNull { it.second.d("weight") }.maxOrNull(), "volume" to vol(sets.map { it.second })) }
            })
    }
    fun kbItem(id: Int) = s.kb.find { it.id == id && (it["is_published"] == 1 || it["_author"] == uid) } ?: gone("Статья не найдена")
}

val ROUTES: List<Route> = mutableListOf<Route>().apply {
    fun on(m: String, p: String, h: Ctx.() -> Any?) { add(Route(m, "api/$p".split('/'), h)) }

    // auth
    on("GET", "cabinet/me") {
        val u = user ?: return@on mapOf("authenticated" to false, "reason" to "no_session")
        mapOf("authenticated" to true, "user" to s.userJson(u), "reason" to if (u["role"] != "specialist") "not_specialist" else null)
    }
    on("POST", "cabinet/login") {
        val email = str("email").lowercase(); val pw = str("password")
        if (email.isEmpty() || pw.isEmpty()) bad("Введите e-mail и пароль")
        val u = s.users.find { it["email"] == email && it["_pw"] == pw } ?: throw Http(401, "Неверный e-mail или пароль")
        if (u["_verified"] != true) deny("Подтвердите e-mail по ссылке из письма")
        val t = UUID.randomUUID().toString()
        s.sessions[t] = u.id
        reply(200, mapOf("ok" to true, "user" to s.userJson(u))).addHeader("Set-Cookie", "$COOKIE=$t; Path=/; Max-Age=2592000; HttpOnly")
    }
    on("POST", "cabinet/logout") {
        token?.let { s.sessions.remove(it) }
        reply(200, mapOf("ok" to true)).addHeader("Set-Cookie", "$COOKIE=; Path=/; Max-Age=0")
    }
    on("POST", "cabinet/register-specialist") {
        val email = str("email").lowercase(); val fio = str("full_name")
        when {
            fio.isEmpty() -> bad("Укажите ФИО")
            !EMAIL.matches(email) -> bad("Некорректный e-mail")
            str("specialist_type") !in listOf("doctor", "trainer", "nutritionist") -> bad("Выберите специализацию")
            str("password").length < 6 -> bad("Пароль — не короче 6 символов")
            b["pd_consent"] != JsonPrimitive(true) -> bad("Нужно согласие на обработку персональных данных")
            s.users.any { it["email"] == email } -> clash("Этот e-mail уже зарегистрирован")
        }
        val p = fio.split(Regex("\\s+"))
        s.users += row("id" to s.nid(), "email" to email, "_pw" to str("password"), "_verified" to false, "phone" to str("phone"), "full_name" to fio,
            "first_name" to p.getOrElse(1) { "" }, "last_name" to p[0], "role" to "specialist", "specialist_type" to str("specialist_type"),
            "created_at" to now(), "document_accepted" to false, "agency_accepted_at" to null, "_commission" to 15)
        mapOf("verification_sent" to true)
    }
    on("POST", "cabinet/forgot-password") { if (!EMAIL.matches(str("email"))) bad("Некорректный e-mail"); null }
    on("POST", "cabinet/accept-agency") {
        val u = sp
        if (u["agency_accepted_at"] == null) u.putAll(mapOf("document_accepted" to true, "agency_accepted_at" to now()))
        s.userJson(u)
    }

    // clients
    on("GET", "cabinet/clients") {
        s.clientsOf(uid).sortedBy { it.first.s("full_name") }.map { (c, l) ->
            mapOf("id" to c.id, "email" to c["email"], "phone" to c["phone"], "full_name" to c["full_name"], "created_at" to c["created_at"],
                "assigned_at" to l["assigned_at"], "avatar_path" to c["avatar_path"], "username" to c.s("email").substringBefore('@'))
        }
    }
    on("GET", "cabinet/clients/{}/recommend-options") { val c = client(i(0)).id; mapOf("trainer" to canRecommend(c, "trainer"), "doctor" to canRecommend(c, "doctor")) }
    on("POST", "cabinet/clients/{}/recommend") {
        val c = client(i(0)).id; val t = str("specialist_type")
        if (t != "trainer" && t != "doctor") bad("Можно рекомендовать тренера или врача")
        if (!canRecommend(c, t)) clash("У клиента уже есть такой специалист или действует рекомендация")
        val code = "HT-" + UUID.randomUUID().toString().take(6).uppercase()
        s.recs += row("id" to s.nid(), "_spec" to uid, "client_id" to c, "specialist_type" to t, "promo_code" to code, "created_at" to now(),
            "expires_at" to day(14), "converted_at" to null, "revenue" to 0.0)
        s.notify(c, "recommendation", "Вам рекомендуют ${if (t == "doctor") "врача" else "тренера"}", "Промокод $code действует до ${day(14)}")
        mapOf("ok" to true, "promo_code" to code)
    }
    on("GET", "cabinet/my-recommend-stats") {
        val mine = s.recs.filter { it["_spec"] == uid }
        val pending = mine.filter { it["converted_at"] == null && daysTo(it.s("expires_at")) >= 0 }
        mapOf("sent" to mine.size, "converted" to mine.count { it["converted_at"] != null }, "revenue" to mine.sumOf { it.d("revenue") ?: 0.0 },
            "pending_total" to pending.size, "expiring_soon" to pending.count { daysTo(it.s("expires_at")) <= 3 })
    }
    on("GET", "cabinet/inactive-clients") {
        s.clientsOf(uid).map { (c, _) -> val last = s.lastActivity(c.id); Triple(c, last, last?.let { -daysTo(it) }) }
            .filter { (it.third ?: 999) >= 7 }.sortedByDescending { it.third ?: 999 }
            .map { (c, last, d) -> mapOf("client_id" to c.id, "full_name" to c["full_name"], "first_name" to c["first_name"], "last_name" to c["last_name"], "last_activity" to last, "days_inactive" to d) }
    }

    // appointments
    on("GET", "cabinet/appointments") { s.appts.filter { it["specialist_id"] == uid }.sortedBy { it.s("scheduled_date") + it.s("scheduled_time") }.map(s::apptJson) }
    on("PATCH", "cabinet/appointments/{}") {
        val ap = appt()
        if (b.containsKey("status")) s.setStatus(ap, str("status")) else move(ap, str("scheduled_date"), str("scheduled_time"), str("scheduled_end_time"))
        s.apptJson(ap)
    }
    on("POST", "cabinet/appointments/{}/{}") {
        val ap = appt()
        when (a[1]) {
            "confirm" -> s.setStatus(ap, "confirmed"); "cancel" -> s.setStatus(ap, "cancelled"); "complete" -> s.setStatus(ap, "completed")
            "reschedule" -> {
                if (ap.s("status") != "pending" && ap.s("status") != "confirmed") clash("Перенос возможен только для активной записи")
                ap["reschedule_requested_at"] = now(); ap["reschedule_note"] = str("note")
                s.notify(ap.n("client_id"), "appointment", "Выберите другое время", "Специалист просит перенести запись ${ap["scheduled_date"]} ${ap["scheduled_time"]}")
            }
            else -> gone("Не найдено")
        }
        s.apptJson(ap)
    }
    on("GET", "cabinet/pending-requests-count") { mapOf("count" to s.appts.count { it["specialist_id"] == uid && it["status"] == "pending" }) }

    // chat
    on("GET", "cabinet/chat/{}") {
        val c = client(i(0))
        s.markRead(uid, c.id)
        mapOf("messages" to s.thread(uid, c.id).map(s::msgJson), "other" to mapOf("id" to c.id, "full_name" to c["full_name"]), "me" to uid)
    }
    on("POST", "cabinet/chat/{}") { val c = client(i(0)); s.msgJson(s.send(uid, c.id, text())) }
    on("GET", "cabinet/chat/{}/ws") { StandIn.socket(uid, client(i(0)).id) }
    on("GET", "cabinet/chat-templates") { s.templates.filter { it["_owner"] == uid } }
    on("POST", "cabinet/chat-templates") {
        val t = text("text")
        row("id" to s.nid(), "_owner" to uid, "title" to str("title").ifEmpty { t.take(40) }, "text" to t).also { s.templates += it }
    }
    on("DELETE", "cabinet/chat-templates/{}") { s.templates.remove(own(s.templates, i(0), "_owner", "Шаблон не найден")); null }
    on("POST", "cabinet/bulk-message") {
        val ids = ids("client_ids"); val t = text()
        if (ids.isEmpty()) bad("Выберите получателей")
        ids.forEach { client(it) }
        ids.forEach { s.send(uid, it, t) }
        mapOf("ok" to true, "sent" to ids.size)
    }
    on("GET", "cabinet/unread") { mapOf("count" to s.msgs.count { it["recipient_id"] == uid && it["read_at"] == null }) }
    on("GET", "cabinet/chat-groups") { s.groups.filter { uid in (it["_members"] as List<*>) }.map { groupJson(it) } }
    on("POST", "cabinet/chat-groups") {
        val title = str("title"); val ids = ids("member_ids")
        if (title.isEmpty()) bad("Укажите название группы")
        if (ids.isEmpty()) bad("Добавьте участников")
        ids.forEach { if (!s.linked(uid, it) && s.user(it)?.get("role") != "specialist") bad("Участник $it не найден среди ваших клиентов") }
        val g = row("id" to s.nid(), "title" to title, "owner_id" to uid, "_members" to (listOf(uid) + ids).distinct().toMutableList(), "created_at" to now())
        s.groups += g
        groupJson(g)
    }
    on("GET", "cabinet/chat-groups/{}") {
        val g = group()
        mapOf("messages" to s.gmsgs.filter { it["group_id"] == g.id }.map { gm(it) }, "group" to mapOf("id" to g.id, "title" to g["title"], "owner_id" to g["owner_id"]), "me" to uid)
    }
    on("POST", "cabinet/chat-groups/{}") { gm(gpost(group().id, text(), null)) }
    on("POST", "cabinet/chat-groups/{}/photo") {
        val g = group(); val (f, all) = file()
        gm(gpost(g.id, all.find { it.name == "caption" }?.bytes?.let { String(it).trim() }.orEmpty(), store("groups/${g.id}", f)))
    }

    // notifications, gym, assignments, catalogues
    on("GET", "cabinet/notifications") { s.notifs.filter { it["user_id"] == uid }.sortedByDescending { it.s("created_at") } }
    on("POST", "cabinet/notifications/read-all") {
        val n = s.notifs.filter { it["user_id"] == uid && it["is_read"] == false }
        n.forEach { it["is_read"] = true }
        mapOf("ok" to true, "updated" to n.size)
    }
    on("GET", "cabinet/gym-overview") {
        val mine = s.clientsOf(uid).map { it.first.id }
        s.gym.filter { it["client_id"] in mine && daysTo(it.s("visit_date")) >= 0 }.sortedBy { it.s("visit_date") }.map { g ->
            mapOf("client_id" to g["client_id"], "client_name" to s.name(g.n("client_id")), "visit_date" to g["visit_date"], "facility_name" to g["facility"],
                "has_plan" to if (s.assigns.any { it["client_id"] == g["client_id"] && it["specialist_id"] == uid && it["assignment_type"] == "training_plan" && it["completed_at"] == null }) 1 else 0,
                "utilization" to s.gym.count { it["facility"] == g["facility"] && it["visit_date"] == g["visit_date"] }.toDouble() / (FACILITIES[g.s("facility")] ?: 1))
        }
    }
    on("GET", "cabinet/assignments") { s.assigns.filter { it["specialist_id"] == uid }.sortedByDescending { it.id }.map { it + ("client_name" to s.name(it.n("client_id"))) } }
    on("POST", "cabinet/assignments") {
        val c = client(int("client_id") ?: 0); val t = str("assignment_type"); val title = str("title")
        val data = b["data"] as? JsonObject ?: JsonObject(emptyMap())
        when {
            t !in ATYPES -> bad("Неизвестный тип назначения")
            title.isEmpty() -> bad("Укажите название назначения")
            t == "training_plan" && data.arr("exercises").isEmpty() && data.arr("cardio").isEmpty() -> bad("Добавьте хотя бы одно упражнение")
            t == "analysis" && data.arr("analyses").isEmpty() -> bad("Выберите анализы")
            t == "sport_nutrition" && data.arr("items").isEmpty() -> bad("Добавьте хотя бы одну позицию")
            t == "medication" && !(doctor && s.canPractice(sp)) -> deny("Медикаменты назначает врач с подтверждённой лицензией")
            (int("repeat_days") ?: 0) < 0 -> bad("Период повтора не может быть отрицательным")
        }
        val x = row("id" to s.nid(), "specialist_id" to uid, "client_id" to c.id, "assignment_type" to t, "title" to title, "data" to data,
            "repeat_days" to (int("repeat_days") ?: 0), "due_date" to optDate("due_date", "Срок"), "created_at" to now(), "completed_at" to null)
        s.assigns += x
        s.notify(c.id, "assignment", "Новое назначение", title)
        x + ("client_name" to c["full_name"])
    }
    on("DELETE", "cabinet/assignments/{}") { s.assigns.remove(own(s.assigns, i(0), "specialist_id", "Назначение не найдено")); null }
    on("GET", "cabinet/catalog/exercises") { sp; s.exercises }
    on("GET", "cabinet/catalog/analyses") { sp; s.analyses }

    // licence, earnings
    on("GET", "crm/license") { licInfo(sp) }
    on("PUT", "crm/license") {
        val u = sp
        if (!doctor) deny("Лицензия нужна только врачам")
        val f = b.keys.filter { it.startsWith("license_") }.associateWith { str(it) }
        when {
            f["license_number"].isNullOrEmpty() -> bad("Укажите номер лицензии")
            f["license_inn"].orEmpty().let { it.isNotEmpty() && !Regex("\\d{10}|\\d{12}").matches(it) } -> bad("ИНН — 10 или 12 цифр")
            f["license_role"].orEmpty().let { it.isNotEmpty() && it !in ROLES } -> bad("Выберите, как вы работаете")
        }
        f["license_issued_at"]?.takeIf { it.isNotEmpty() }?.let { date(it, "Дата выдачи") }
        f["license_expires_at"]?.takeIf { it.isNotEmpty() }?.let { date(it, "Действует до") }
        s.licence(u.id).putAll(mapOf("fields" to f.toMutableMap(), "_checked" to null))
        licInfo(u)
    }
    on("POST", "crm/license/extract") {
        val u = sp
        if (!doctor) deny("Лицензия нужна только врачам")
        s.licence(u.id).putAll(mapOf("_extract" to store("license/${u.id}", file().first), "_checked" to null))
        licInfo(u)
    }
    on("GET", "crm/earnings") {
        val u = sp; val items = s.earn.filter { it["_spec"] == uid }.sortedByDescending { it.s("created_at") }
        fun sum(st: String) = items.filter { it["status"] == st }.sumOf { it.d("amount") ?: 0.0 }
        mapOf("summary" to mapOf("pending" to sum("accrued"), "paid" to sum("paid"), "commission_total" to items.sumOf { it.d("commission") ?: 0.0 },
            "commission_pct" to u.n("_commission").toDouble()),
            "items" to items.map { it + ("client_name" to s.name(it.n("client_id"))) }, "payouts" to s.payouts.filter { it["_spec"] == uid },
            "crm_access" to mapOf("required" to (u["_crm_until"] != null), "active" to ((u["_crm_until"] as String?)?.let { daysTo(it) >= 0 } ?: true)))
    }

    // control
    on("GET", "crm/control") { val mine = s.clientsOf(uid).map { it.first.id }; s.controls.filter { it["client_id"] in mine }.sortedBy { it.s("due_date") }.map { ctlJson(it) } }
    on("GET", "crm/clients/{}/control") { val c = client(i(0)); s.controls.filter { it["client_id"] == c.id }.sortedBy { it.s("due_date") }.map { ctlJson(it) } }
    on("POST", "crm/clients/{}/control") {
        val c = client(i(0)); val due = date(str("due_date"), "Срок контроля")
        when {
            str("title").isEmpty() -> bad("Укажите, что проверить")
            daysTo(due) < 0 -> bad("Срок контроля не может быть в прошлом")
            doctor && !s.canPractice(sp) -> deny("План контроля доступен врачу с подтверждённой лицензией")
        }
        val t = row("id" to s.nid(), "specialist_id" to uid, "client_id" to c.id, "task_type" to str("task_type").ifEmpty { "other" }, "title" to str("title"),
            "due_date" to due, "status" to "planned", "comment" to str("comment"), "created_at" to now(), "done_at" to null)
        s.controls += t
        ctlJson(t)
    }
    on("POST", "crm/control/{}/done") {
        val t = ctl()
        if (t["status"] == "done") clash("Задача уже выполнена")
        t.putAll(mapOf("status" to "done", "done_at" to now()))
        ctlJson(t)
    }
    on("DELETE", "crm/control/{}") { val t = ctl(); if (t["specialist_id"] != uid) deny("Удалить задачу может только её автор"); s.controls.remove(t); null }

    // patient card
    on("GET", "crm/clients/{}/card") { card(client(i(0))) }
    on("GET", "crm/clients/{}/care-team") {
        val c = client(i(0))
        val ls = s.links.filter { it["client_id"] == c.id && s.user(it.n("specialist_id"))!!["specialist_type"] in listOf("doctor", "trainer") }.sortedBy { it.s("assigned_at") }
        ls.mapIndexed { k, l ->
            val u = s.user(l.n("specialist_id"))!!
            mapOf("specialist_id" to u.id, "role" to if (k == 0) "lead" else "member", "revenue_share" to Math.round(100.0 / ls.size) / 100.0,
                "full_name" to u["full_name"], "specialist_type" to u["specialist_type"])
        }
    }
    on("POST", "crm/clients/{}/ids") {
        val c = client(i(0)); val d = date(str("signed_on"), "Дата подписания")
        if (daysTo(d) > 0) bad("Дата подписания не может быть в будущем")
        s.ids[c.id] = row("state" to "granted", "at" to now(), "via" to "specialist", "details" to "Отметил(а): ${sp["full_name"]}", "signed_on" to d)
        card(c)
    }
    on("GET", "crm/clients/{}/intake") {
        val c = client(i(0)); val ans = c["_intake"] as? Map<*, *> ?: emptyMap<String, String>()
        val medical = doctor
        mapOf("schema" to INTAKE.filter { medical || it.first != "health" }.map { (code, title, fs) ->
            mapOf("code" to code, "title" to title, "medical" to (code == "health"), "fields" to fs.map { (k, l) -> mapOf("code" to k, "label" to l, "value" to (ans[k] ?: "")) })
        })
    }

    // labs
    on("GET", "crm/lab-markers") { sp; s.markers }
    on("GET", "crm/clients/{}/labs") { panels(client(i(0)).id).reversed() }
    on("POST", "crm/clients/{}/labs") {
        val c = client(i(0)); val d = date(str("date"), "Дата анализов")
        if (daysTo(d) > 0) bad("Дата анализов не может быть в будущем")
        val rs = b.arr("results").map { o ->
            val mk = o.p("marker_id")?.intOrNull
            if (s.markers.none { it.id == mk }) bad("Неизвестный показатель")
            row("id" to s.nid(), "marker_id" to mk, "value" to o.p("value")?.doubleOrNull, "text_value" to (o.p("text_value")?.contentOrNull ?: ""),
                "ref_low" to o.p("ref_low")?.doubleOrNull, "ref_high" to o.p("ref_high")?.doubleOrNull)
        }.filter { it["value"] != null || it.s("text_value").isNotEmpty() }
        if (rs.isEmpty()) bad("Добавьте хотя бы один показатель")
        val p = row("id" to s.nid(), "client_id" to c.id, "date" to d, "lab_name" to str("lab_name"), "comment" to str("comment"),
            "visibility" to str("visibility").ifEmpty { "care_team" }, "_author" to uid, "results" to rs)
        s.panels += p
        s.controls.filter { it["client_id"] == c.id && it["task_type"] == "analysis" && it["status"] == "planned" }.forEach { it.putAll(mapOf("status" to "done", "done_at" to now())) }
        p + ("results" to rs.map { result(it, d) })
    }
    on("GET", "crm/clients/{}/labs/dynamics") {
        val c = client(i(0)); val mk = q("marker_id").toIntOrNull() ?: bad("Укажите показатель")
        if (s.markers.none { it.id == mk }) gone("Показатель не найден")
        @Suppress("UNCHECKED_CAST")
        panels(c.id).flatMap { p -> (p["results"] as List<Map<String, Any?>>).filter { it["marker_id"] == mk }.map { mapOf("value" to it["value"], "unit" to it["unit"], "date" to p["date"]) } }
    }

    // records
    on("GET", "crm/clients/{}/records") { val c = client(i(0)); s.records.filter { it["client_id"] == c.id }.sortedByDescending { it.s("date") }.map { recJson(it) } }
    on("POST", "crm/clients/{}/records") {
        val c = client(i(0)); val f = RFIELDS.associateWith { str(it) }
        if (f.values.all { it.isEmpty() }) bad("Запись пустая")
        clinical(f["diagnosis"]!!, f["prescriptions"]!!)
        val r = row("id" to s.nid(), "client_id" to c.id, "doctor_id" to uid, "date" to recDate(str("date").ifEmpty { day() }),
            "record_type" to str("record_type").ifEmpty { if (doctor) "consultation" else "note" }, "file_path" to "",
            "visibility" to if (doctor) "doctor_only" else "care_team", "sent_to_client_at" to null, "studio_id" to int("studio_id"),
            "client_consent" to (b["client_consent"] == JsonPrimitive(true)), "_knowledge_at" to null)
        r.putAll(f)
        s.records += r
        recJson(r)
    }
    on("PATCH", "crm/records/{}") {
        val r = rec(); author(r, "Изменять запись")
        val f = RFIELDS.associateWith { if (b.containsKey(it)) str(it) else r.s(it) }
        if (f["diagnosis"] != r["diagnosis"] || f["prescriptions"] != r["prescriptions"]) clinical(f["diagnosis"]!!, f["prescriptions"]!!)
        if (b.containsKey("date")) r["date"] = recDate(str("date"))
        if (str("record_type").isNotEmpty()) r["record_type"] = str("record_type")
        if (b.containsKey("share_with_care")) r["visibility"] = if (b["share_with_care"] == JsonPrimitive(true)) "care_team" else "doctor_only"
        r.putAll(f)
        recJson(r)
    }
    on("POST", "crm/records/{}/send") {
        val r = rec(); author(r, "Отправить клиенту")
        if (r["sent_to_client_at"] != null) clash("Запись уже отправлена клиенту")
        r["sent_to_client_at"] = now()
        s.notify(r.n("client_id"), "record", "Резюме приёма", "${sp["full_name"]} отправил(а) резюме приёма от ${r["date"]}")
        recJson(r)
    }
    on("POST", "crm/records/{}/to-knowledge") {
        val r = rec(); author(r, "Передать запись")
        if (r["client_consent"] != true) clash("Без согласия клиента запись нельзя передать в его данные")
        if (r["_knowledge_at"] != null) clash("Запись уже передана")
        r["_knowledge_at"] = now(); null
    }

    // prescriptions, imaging, cycle, macros
    on("GET", "crm/clients/{}/prescriptions") {
        val c = client(i(0))
        s.presc.filter { it["_client"] == c.id && s.sees(sp, it.s("visibility"), it.n("_doctor")) }.sortedByDescending { it.s("start_date") }.map { prJson(it) }
    }
    on("POST", "crm/clients/{}/prescriptions") {
        val c = client(i(0)); val drug = str("drug_name"); val basis = str("basis")
        when {
            !doctor -> deny("Препараты назначает только врач")
            !s.canPractice(sp) -> deny("Назначения доступны с подтверждённой лицензией")
            drug.isEmpty() -> bad("Укажите препарат")
            ANABOLIC.containsMatchIn(drug) -> deny("Анаболические стероиды через площадку не назначаются")
        }
        val start = date(str("start_date").ifEmpty { day() }, "Начало"); val end = optDate("end_date", "Окончание")
        if (end.isNotEmpty() && end < start) bad("Окончание раньше начала")
        val strong = s.drugs.any { it["_strong"] == true && it.s("name").equals(drug, true) }
        if (strong) when {
            basis != "visit" -> clash("Сильнодействующий препарат назначается только после очного приёма")
            b["strong_confirmed"] != JsonPrimitive(true) -> clash("Подтвердите, что рецепт выписан вами на очном приёме")
            str("basis_date").isEmpty() -> bad("Укажите дату основания")
        }
        val p = row("id" to s.nid(), "_client" to c.id, "_doctor" to uid, "drug_name" to drug, "dosage" to str("dosage"), "regimen" to str("regimen"),
            "start_date" to start, "end_date" to end, "comment" to str("comment"), "visibility" to if (str("visibility") == "doctor") "doctor" else "care_team",
            "cancelled_at" to null, "strong_confirmed_at" to if (strong) now() else null, "basis" to basis, "basis_date" to optDate("basis_date", "Дата основания"),
            "basis_place" to str("basis_place"), "basis_note" to str("basis_note"))
        s.presc += p
        prJson(p)
    }
    on("GET", "crm/drugs") {
        val q = q("q").lowercase()
        mapOf("items" to s.drugs.filter { it.s("name").lowercase().contains(q) },
            "recent" to s.presc.filter { it["_doctor"] == uid }.sortedByDescending { it.id }.map { it.s("drug_name") }.distinct().take(5))
    }
    on("GET", "crm/clients/{}/imaging") {
        val c = client(i(0))
        if (!doctor) deny("Исследования доступны только врачу")
        val list = s.imaging.filter { it["_client"] == c.id }.sortedBy { it.s("date") }
        list.map { st ->
            val prev = list.lastOrNull { it["study_type"] == st["study_type"] && it.s("date") < st.s("date") }
            st + mapOf("prev_date" to prev?.get("date"), "prev_conclusion" to prev?.get("conclusion"))
        }.reversed()
    }
    on("GET", "crm/clients/{}/cycle") {
        val c = client(i(0)); val start = c["_cycle_start"] as String?
        if (c["_gender"] != "female" || start == null) return@on mapOf("status" to mapOf("has_data" to false))
        val len = c.n("_cycle_len"); val since = maxOf(0, -daysTo(start)); val d = since % len + 1
        val (ph, nm, hint) = when {
            d <= 5 -> Triple("menstrual", "Менструальная", "Снизьте интенсивность, больше восстановления")
            d <= 13 -> Triple("follicular", "Фолликулярная", "Хорошее время для силовых и прогрессии нагрузок")
            d <= 16 -> Triple("ovulation", "Овуляторная", "Пик сил; следите за техникой и связками")
            else -> Triple("luteal", "Лютеиновая", "Умеренная нагрузка, больше внимания сну и питанию")
        }
        mapOf("status" to mapOf("has_data" to true, "day" to d, "cycle_length" to len, "phase" to ph, "phase_name" to nm, "phase_hint" to hint,
            "next_expected" to LocalDate.parse(start).plusDays((since / len + 1L) * len).toString()))
    }
    on("GET", "crm/macros/options") {
        sp; mapOf("activity" to ACTIVITY.map { mapOf("code" to it.first, "label" to it.second) }, "goal" to GOALS.map { mapOf("code" to it.first, "label" to it.second) })
    }
    on("GET", "crm/clients/{}/macros") {
        val c = client(i(0))
        val act = ACTIVITY.find { it.first == q("activity").ifEmpty { "moderate" } } ?: bad("Неизвестный уровень активности")
        val goal = GOALS.find { it.first == q("goal").ifEmpty { "keep" } } ?: bad("Неизвестная цель")
        val w = c.d("_weight"); val h = c.d("_height"); val birth = c["_birth"] as String?
        if (w == null || h == null || birth == null) return@on mapOf("ok" to false, "message" to "В карточке клиента нет веса, роста или даты рождения")
        val age = Period.between(LocalDate.parse(birth), LocalDate.now()).years
        val bmr = 10 * w + 6.25 * h - 5 * age + (if (c["_gender"] == "male") 5 else -161)
        val tdee = (bmr * act.third).roundToInt(); val target = (tdee * (1 + goal.third)).roundToInt()
        val p = (w * when (goal.first) { "loss" -> 2.0; "gain" -> 1.8; else -> 1.6 }).roundToInt(); val f = (w * 0.9).roundToInt()
        mapOf("ok" to true, "message" to "", "bmr" to Math.round(bmr * 10) / 10.0, "tdee" to tdee, "target_kcal" to target, "activity_label" to act.second,
            "goal_label" to goal.second, "protein_g" to p, "fat_g" to f, "carbs_g" to maxOf(0, (target - p * 4 - f * 9) / 4), "weight" to w, "height" to h, "age" to age)
    }

    // workouts, food, personal training
    on("GET", "crm/clients/{}/workouts") { wlog(client(i(0)).id) }
    on("PUT", "crm/clients/{}/workouts/{}") {
        val c = client(i(0)); val d = date(a[1], "Дата тренировки")
        if (daysTo(d) > 0) bad("Нельзя записать тренировку на будущую дату")
        val items = b.arr("items").map { o ->
            val name = o.p("name")?.contentOrNull?.trim().orEmpty()
            val w = o.p("weight")?.doubleOrNull; val reps = o.p("reps")?.intOrNull; val sets = o.p("sets")?.intOrNull
            if (name.isEmpty()) bad("У упражнения нет названия")
            if ((w ?: 0.0) < 0 || (reps ?: 0) < 0 || (sets ?: 0) < 0) bad("Отрицательные значения недопустимы")
            row("name" to name, "weight" to w, "reps" to reps, "sets" to sets)
        }
        s.workouts.removeIf { it["client_id"] == c.id && it["date"] == d }
        if (items.isNotEmpty()) s.workouts += row("client_id" to c.id, "date" to d, "items" to items)
        wlog(c.id)
    }
    on("GET", "crm/food-search") {
        sp; val q = q("q").lowercase()
        if (q.length < 2) emptyList() else s.foods.filter { (it.s("name") + " " + it.s("brand")).lowercase().contains(q) }
    }
    on("GET", "crm/personal-training") {
        val m = runCatching { YearMonth.parse(q("month").ifEmpty { YearMonth.now().toString() }) }.getOrElse { bad("Месяц в формате ГГГГ-ММ") }
        s.appts.filter { it["specialist_id"] == uid && it["service_type"] == "training" && it.s("scheduled_date").startsWith("$m-") }
            .sortedBy { it.s("scheduled_date") + it.s("scheduled_time") }.map(s::apptJson)
    }
    on("POST", "crm/personal-training") {
        val c = client(int("client_id") ?: 0)
        if (sp["specialist_type"] != "trainer") deny("Персональные тренировки ведёт тренер")
        val m = runCatching { YearMonth.parse(str("month")) }.getOrElse { bad("Месяц в формате ГГГГ-ММ") }
        val st = time(str("start_time")); val en = time(str("end_time"))
        if (en <= st) bad("Окончание должно быть позже начала")
        val wd = ids("weekdays")
        val dates = if (str("date").isNotEmpty()) listOf(LocalDate.parse(date(str("date"), "Дата"))).also { if (YearMonth.from(it[0]) != m) bad("Дата вне выбранного месяца") }
        else if (wd.isEmpty()) bad("Выберите дату или дни недели")
        else (1..m.lengthOfMonth()).map { m.atDay(it) }.filter { it.dayOfWeek.value in wd }
        val free = dates.map { it.toString() }.filter { daysTo(it) >= 0 && !s.busy(uid, it, st, en, 0) }
        if (free.isEmpty()) clash("Нет свободных дат: выбранные дни прошли или заняты")
        free.forEach { s.newAppt(uid, c.id, "training", it, st, en, "confirmed") }
        s.notify(c.id, "appointment", "Персональные тренировки", "Назначено занятий: ${free.size}")
        mapOf("created" to free.size)
    }

    // knowledge base
    on("GET", "crm/kb") {
        val q = q("q").lowercase()
        mapOf("categories" to KB_CATS.map { mapOf("code" to it.first, "label" to it.second) },
            "items" to s.kb.filter { (it["is_published"] == 1 || it["_author"] == uid) && listOf("title", "summary", "body").any { k -> it.s(k).lowercase().contains(q) } }
                .sortedByDescending { it.id }.map { it - "body" + ("author_name" to s.name(it.n("_author"))) })
    }
    on("GET", "crm/kb/{}") { val k = kbItem(i(0)); k + mapOf("author_name" to s.name(k.n("_author")), "mine" to (k["_author"] == uid)) }
}
