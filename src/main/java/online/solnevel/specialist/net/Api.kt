/*
 * Wraps the specialist cabinet's HTTP endpoints in one singleton, which init must set up before
 * any request because raw reads the lateinit http client directly. init builds a single
 * OkHttpClient whose cookies go through a PersistentCookieJar backed by the "ht_net" preferences.
 * Each endpoint method builds a JSON body with buildJsonObject, sends it through raw (or upload
 * for multipart), and decodes the returned text with the shared lenient json instance. raw runs
 * the blocking call on the IO dispatcher and turns any unsuccessful status into ApiException,
 * using the server's detail field when one can be read.
 */
package online.solnevel.specialist.net

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * REST-клиент ЛК специалиста.
 */
object Api {
    // Адрес сервера можно задать свойством JVM api.base (тесты и стенд).
    val BASE: String = System.getProperty("api.base") ?: "https://healthy-tandem.online"
    /**
     * Assigned only inside init; reading it earlier throws UninitializedPropertyAccessException,
     * so every request method depends on init having run.
     */
    lateinit var http: OkHttpClient
        private set
    /**
     * The same jar instance installed in http, exposed read-only so other code can reach the
     * stored cookies.
     */
    lateinit var cookieJar: PersistentCookieJar
        private set
    private lateinit var prefs: SharedPreferences

    /**
     * Used here only for decoding: ignoreUnknownKeys lets the server add fields, coerceInputValues
     * turns a null for a non-nullable field with a default into that default, and explicitNulls =
     * false reads missing nullable keys as null.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Every field has a default, so a missing key, or a null for a non-nullable field, decodes to
     * 0 or an empty string; utilization stays null when absent.
     */
    @Serializable data class GymSlot(
        val client_id: Int = 0,
        val client_name: String = "",
        val visit_date: String = "",
        val has_plan: Int = 0,
        val facility_name: String = "",
        val utilization: Double? = null,
    )

    /**
     * Calling it twice is harmless: once http exists the early return keeps the existing client
     * and cookie jar, and the context is used only to open preferences.
     */
    fun init(context: Context) {
        if (::http.isInitialized) return
        prefs = context.getSharedPreferences("ht_net", Context.MODE_PRIVATE)
        cookieJar = PersistentCookieJar(prefs)
        // Connect and read timeouts bound each call; pingInterval only sends pings on HTTP/2 and
        // web socket connections.
        http = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()
    }

    /**
     * path is appended to BASE as is, so it must begin with "/" and carry any query string, for
     * example "/api/cabinet/me?role=specialist".
     */
    internal suspend fun raw(method: String, path: String, body: String? = null, form: RequestBody? = null): String =
        withContext(Dispatchers.IO) {
            val url = BASE + path
            val req = Request.Builder()
                .url(url)
                // Запросы идут от имени кабинета специалиста.
                .header("X-Cabinet", "specialist")
                .apply {
                    // Only "GET" goes without a body; any other verb, DELETE included, sends form
                    // if given, else body, else the literal "{}" as JSON, so logout posts "{}".
                    when (method) {
                        "GET" -> get()
                        else -> method(method, form ?: (body ?: "{}").toRequestBody(jsonMedia))
                    }
                }
                .build()
            // execute() blocks the thread, which is why the whole call sits inside
            // withContext(Dispatchers.IO); use closes the response afterwards.
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The body is read before the status check so the error text can still be parsed.
                if (!resp.isSuccessful) {
                    val msg = try {
                        val el = json.parseToJsonElement(text) as? JsonObject
                        // toString on a JSON string keeps its quotes, which trim removes:
                        // {"detail":"Неверный пароль"} yields Неверный пароль, while an HTML error
                        // page fails to parse and yields "Ошибка сервера (502)".
                        el?.get("detail")?.toString()?.trim('"') ?: "Ошибка сервера (${resp.code})"
                    } catch (_: Exception) { "Ошибка сервера (${resp.code})" }
                    throw ApiException(resp.code, msg)
                }
                // On success the text is returned undecoded; callers decide how to parse it, and
                // those returning Unit ignore it.
                text
            }
        }

    /** Multipart-загрузка файла (поле file) с текстовыми полями; ответ — как у raw. */
    internal suspend fun upload(
        path: String, bytes: ByteArray, fileName: String, mime: String, fields: Map<String, String> = emptyMap(),
    ): String {
        // The file always goes in the part named "file", and each entry of fields becomes a plain
        // text part next to it.
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
            .apply { fields.forEach { (k, v) -> addFormDataPart(k, v) } }
            .build()
        // Passing form makes raw ignore the JSON body, so uploads always go out as multipart POST.
        return raw("POST", path, form = form)
    }

    // === Аутентификация ===
    // GET /api/cabinet/me?role=specialist — сессия + данные специалиста.
    suspend fun me(): MeResponse =
        json.decodeFromString(MeResponse.serializer(), raw("GET", "/api/cabinet/me?role=specialist"))

    // POST /api/cabinet/login — вход по email и паролю.
    suspend fun login(email: String, password: String): LoginResponse {
        // The values are escaped by the JSON builder, so quotes or backslashes in the password
        // cannot break the body.
        val body = buildJsonObject {
            put("email", email); put("password", password)
        }.toString()
        return json.decodeFromString(LoginResponse.serializer(),
            raw("POST", "/api/cabinet/login", body))
    }

    /**
     * The response text is ignored, but a failed status still throws ApiException to the caller.
     */
    suspend fun logout() {
        raw("POST", "/api/cabinet/logout?role=specialist")
    }

    /**
     * POST /api/cabinet/register-specialist — самостоятельная регистрация
     * специалиста. Возвращает true, если сервер ответил verification_sent = true.
     */
    suspend fun registerSpecialist(
        fullName: String,
        email: String,
        phone: String,
        type: String,
        password: String,
    ): Boolean {
        val body = buildJsonObject {
            put("full_name", fullName)
            put("email", email)
            put("phone", phone)
            put("specialist_type", type)
            put("password", password)
            // Consent is always sent as true; this method gives no way to send false.
            put("pd_consent", true)
        }.toString()
        val resp = raw("POST", "/api/cabinet/register-specialist", body)
        val obj = json.parseToJsonElement(resp) as? JsonObject
        // Only a JSON boolean true prints as true; a string "true" prints with quotes, and a
        // missing key gives null, so both return false.
        return obj?.get("verification_sent")?.toString() == "true"
    }

    /** POST /api/cabinet/forgot-password — «Забыли пароль». */
    suspend fun forgotPassword(email: String) {
        raw("POST", "/api/cabinet/forgot-password",
            buildJsonObject { put("email", email) }.toString())
    }

    // POST /api/cabinet/accept-agency — принять агентский договор.
    suspend fun acceptAgency() {
        raw("POST", "/api/cabinet/accept-agency")
    }

    // POST /api/crm/license/extract — выписка из реестра лицензий (multipart).
    suspend fun uploadLicenseExtract(bytes: ByteArray, fileName: String, mime: String) {
        upload("/api/crm/license/extract", bytes, fileName, mime)
    }

    // === Клиенты ===
    // GET /api/cabinet/clients
    suspend fun clients(): List<ClientRow> =
        json.decodeFromString(ListSerializer(ClientRow.serializer()),
            raw("GET", "/api/cabinet/clients"))

    // GET /api/cabinet/clients/{id}/recommend-options
    suspend fun recommendOptions(clientId: Int): RecommendOptions =
        json.decodeFromString(RecommendOptions.serializer(),
            raw("GET", "/api/cabinet/clients/$clientId/recommend-options"))

    // POST /api/cabinet/clients/{id}/recommend
    suspend fun recommendSpecialist(clientId: Int, specialistType: String): RecommendResult {
        val body = buildJsonObject { put("specialist_type", specialistType) }.toString()
        return json.decodeFromString(RecommendResult.serializer(),
            raw("POST", "/api/cabinet/clients/$clientId/recommend", body))
    }

    // GET /api/cabinet/my-recommend-stats
    suspend fun recommendStats(): RecommendStats =
        json.decodeFromString(RecommendStats.serializer(),
            raw("GET", "/api/cabinet/my-recommend-stats"))

    // === Аналитика ===
    // GET /api/cabinet/inactive-clients
    suspend fun inactiveClients(): List<InactiveClient> =
        json.decodeFromString(ListSerializer(InactiveClient.serializer()),
            raw("GET", "/api/cabinet/inactive-clients"))

    // === Запись ===
    // GET /api/cabinet/appointments — список записей.
    suspend fun appointments(): List<Appointment> =
        json.decodeFromString(ListSerializer(Appointment.serializer()),
            raw("GET", "/api/cabinet/appointments"))

    // PATCH /api/cabinet/appointments/{id} — смена статуса записи.
    suspend fun setAppointmentStatus(id: Int, status: String): Appointment {
        // Same PATCH URL as apptUpdate, but only the status field is sent.
        val body = buildJsonObject { put("status", status) }.toString()
        return json.decodeFromString(Appointment.serializer(),
            raw("PATCH", "/api/cabinet/appointments/$id", body))
    }

    // POST /api/cabinet/appointments/{id}/{action} — confirm / cancel / complete.
    suspend fun apptAction(id: Int, action: String): Appointment =
        json.decodeFromString(Appointment.serializer(),
            raw("POST", "/api/cabinet/appointments/$id/$action"))

    // POST /api/cabinet/appointments/{id}/reschedule — попросить клиента выбрать другое время.
    suspend fun apptReschedule(id: Int): Appointment =
        json.decodeFromString(Appointment.serializer(),
            raw("POST", "/api/cabinet/appointments/$id/reschedule"))

    // PATCH /api/cabinet/appointments/{id} — перенос записи на другую дату и время.
    suspend fun apptUpdate(id: Int, date: String, startTime: String? = null, endTime: String? = null): Appointment {
        // A null startTime or endTime is written as an explicit JSON null, not left out of the
        // body.
        val body = buildJsonObject {
            put("scheduled_date", date)
            put("scheduled_time", startTime)
            put("scheduled_end_time", endTime)
        }.toString()
        return json.decodeFromString(Appointment.serializer(),
            raw("PATCH", "/api/cabinet/appointments/$id", body))
    }

    // === Чат ===
    // GET /api/cabinet/chat/{clientId}
    suspend fun chat(otherId: Int): ChatHistory =
        json.decodeFromString(ChatHistory.serializer(),
            raw("GET", "/api/cabinet/chat/$otherId"))

    // POST /api/cabinet/chat/{clientId}  {content}
    suspend fun sendMessage(otherId: Int, content: String): ChatMessage {
        val body = buildJsonObject { put("content", content) }.toString()
        return json.decodeFromString(ChatMessage.serializer(),
            raw("POST", "/api/cabinet/chat/$otherId", body))
    }

    // GET /api/cabinet/chat-templates
    suspend fun chatTemplates(): List<ChatTemplate> =
        json.decodeFromString(ListSerializer(ChatTemplate.serializer()),
            raw("GET", "/api/cabinet/chat-templates"))

    // POST /api/cabinet/chat-templates {text}
    suspend fun addChatTemplate(text: String): ChatTemplate {
        val body = buildJsonObject { put("text", text) }.toString()
        return json.decodeFromString(ChatTemplate.serializer(),
            raw("POST", "/api/cabinet/chat-templates", body))
    }

    // DELETE /api/cabinet/chat-templates/{id}
    suspend fun deleteChatTemplate(id: Int) {
        raw("DELETE", "/api/cabinet/chat-templates/$id")
    }

    // POST /api/cabinet/bulk-message {client_ids[], content}
    suspend fun bulkMessage(clientIds: List<Int>, content: String): BulkMessageResult {
        val body = buildJsonObject {
            // An empty clientIds list still sends "client_ids": [].
            putJsonArray("client_ids") { clientIds.forEach { add(it) } }
            put("content", content)
        }.toString()
        return json.decodeFromString(BulkMessageResult.serializer(),
            raw("POST", "/api/cabinet/bulk-message", body))
    }

    // === Групповые чаты ===
    // POST /api/cabinet/chat-groups {title, member_ids[]}
    suspend fun createGroup(title: String, memberIds: List<Int>): ChatGroup {
        val body = buildJsonObject {
            put("title", title)
            // member_ids follows the order of the list, and duplicates are sent as given.
            putJsonArray("member_ids") { memberIds.forEach { add(it) } }
        }.toString()
        return json.decodeFromString(ChatGroup.serializer(),
            raw("POST", "/api/cabinet/chat-groups", body))
    }

    // GET /api/cabinet/chat-groups/{gid}
    suspend fun groupMessages(groupId: Int): GroupHistory =
        json.decodeFromString(GroupHistory.serializer(),
            raw("GET", "/api/cabinet/chat-groups/$groupId"))

    // POST /api/cabinet/chat-groups/{gid} {content}
    suspend fun sendGroupMessage(groupId: Int, content: String): GroupMessage {
        val body = buildJsonObject { put("content", content) }.toString()
        return json.decodeFromString(GroupMessage.serializer(),
            raw("POST", "/api/cabinet/chat-groups/$groupId", body))
    }

    // POST /api/cabinet/chat-groups/{gid}/photo — фото (multipart) с подписью; без mime тип
    // берётся по имени файла.
    suspend fun sendGroupPhoto(
        groupId: Int, bytes: ByteArray, mime: String? = null, caption: String = "", fileName: String = "photo.jpg",
    ): GroupMessage {
        // Without mime the type comes from the file name: "photo.jpg" gives image/jpeg, and a name
        // with no known extension falls back to application/octet-stream.
        val type = mime ?: java.net.URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
        // The caption part is always sent, even when it is an empty string.
        return json.decodeFromString(GroupMessage.serializer(),
            upload("/api/cabinet/chat-groups/$groupId/photo", bytes, fileName, type, mapOf("caption" to caption)))
    }

    // GET /api/cabinet/unread — счётчик непрочитанных
    suspend fun unreadCount(): Int =
        json.decodeFromString(CountResponse.serializer(),
            raw("GET", "/api/cabinet/unread")).count

    // GET /api/cabinet/pending-requests-count
    suspend fun pendingRequestsCount(): Int =
        json.decodeFromString(CountResponse.serializer(),
            raw("GET", "/api/cabinet/pending-requests-count")).count

    // === Уведомления ===
    // GET /api/cabinet/notifications
    suspend fun notifications(): List<NotificationRow> =
        json.decodeFromString(ListSerializer(NotificationRow.serializer()),
            raw("GET", "/api/cabinet/notifications"))

    // POST /api/cabinet/notifications/read-all
    suspend fun markAllNotificationsRead() {
        raw("POST", "/api/cabinet/notifications/read-all")
    }

    // === Расписание зала / назначения ===
    suspend fun gymOverview(): List<GymSlot> =
        json.decodeFromString(ListSerializer(GymSlot.serializer()),
            raw("GET", "/api/cabinet/gym-overview"))

    /**
     * Decodes a top-level JSON array; an empty array yields an empty list.
     */
    suspend fun assignments(): List<AssignmentRow> =
        json.decodeFromString(ListSerializer(AssignmentRow.serializer()),
            raw("GET", "/api/cabinet/assignments"))

    /**
     * data is embedded as a nested object in the body; repeatDays 0 and dueDate "" are sent as
     * given, not omitted.
     */
    suspend fun createAssignment(
        clientId: Int,
        type: String,
        title: String,
        data: JsonObject,
        repeatDays: Int = 0,
        dueDate: String = "",
    ): AssignmentRow {
        val body = buildJsonObject {
            put("client_id", clientId)
            put("assignment_type", type)
            put("title", title)
            put("data", data)
            put("repeat_days", repeatDays)
            put("due_date", dueDate)
        }.toString()
        return json.decodeFromString(AssignmentRow.serializer(),
            raw("POST", "/api/cabinet/assignments", body))
    }

    /**
     * Like other DELETE calls through raw, this request carries a "{}" JSON body.
     */
    suspend fun deleteAssignment(id: Int) {
        raw("DELETE", "/api/cabinet/assignments/$id")
    }

    // === Каталог ===
    suspend fun exercisesCatalog(): List<Exercise> =
        json.decodeFromString(ListSerializer(Exercise.serializer()),
            raw("GET", "/api/cabinet/catalog/exercises"))

    /**
     * Decoded with the same lenient settings, so extra fields from the server are dropped.
     */
    suspend fun analysesCatalog(): List<AnalysisItem> =
        json.decodeFromString(ListSerializer(AnalysisItem.serializer()),
            raw("GET", "/api/cabinet/catalog/analyses"))
}
