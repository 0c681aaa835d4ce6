// The stand-in for the service's server (not the real one): MockWebServer with a Dispatcher that
// serves every call of notes/server-contract.md from the in-memory State, plus the chat WebSocket.
package stubs

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.*
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*

fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { !it.key.toString().startsWith("_") }.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

fun reply(code: Int, v: Any?): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(js(v).toString())

object StandIn {
    val ACCOUNTS = listOf(Triple("doctor@example.com", "doctor123", "doctor"), Triple("trainer@example.com", "trainer123", "trainer"),
        Triple("nutritionist@example.com", "nutri123", "nutritionist"), Triple("client@example.com", "client123", "client (not a specialist)"))
    private val lock = Any()
    private var server: MockWebServer? = null
    private var st = State()
    private class Sock(val spec: Int, val client: Int, val ws: WebSocket)
    private val socks = CopyOnWriteArrayList<Sock>()

    /** Starts on 127.0.0.1 (port 0 = a free one) and returns the base url. */
    fun start(port: Int = 0): String {
        stop()
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(lock) { handle(request) }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return "http://127.0.0.1:${s.port}"
    }

    fun stop() {
        closeSockets()
        server?.shutdown()
        server = null
    }

    /** Back to the seed. */
    fun reset() = synchronized(lock) { closeSockets(); socketsDown = false; st = State() }

    /** Test hook: while true the chat WebSocket upgrade is refused (503), as when the socket can't connect. */
    @Volatile var socketsDown = false

    /** Test hook: the client [clientId] writes to [specialistId]; pushed to open sockets. Returns the message id. */
    fun clientSends(clientId: Int, specialistId: Int, text: String): Int = synchronized(lock) {
        if (!st.linked(specialistId, clientId)) throw IllegalArgumentException("client $clientId is not with specialist $specialistId")
        st.send(clientId, specialistId, text).id
    }

    /** Test hook: read (or change) the state under the server's lock, e.g. `inspect { assigns.toList() }`. */
    fun <T> inspect(f: State.() -> T): T = synchronized(lock) { st.f() }

    private fun closeSockets() { socks.forEach { it.ws.close(1001, "stand-in stopped") }; socks.clear() }

    internal fun push(s: State, m: Row) {
        val a = m.n("sender_id"); val b = m.n("recipient_id")
        val open = socks.filter { (it.spec == a && it.client == b) || (it.spec == b && it.client == a) }
        if (open.any { it.spec == b }) m["read_at"] = now()
        val frame = js(mapOf("type" to "message", "message" to s.msgJson(m))).toString()
        open.forEach { it.ws.send(frame) }
    }

    internal fun socket(spec: Int, cid: Int) = if (socketsDown) reply(503, mapOf("detail" to "Чат недоступен")) else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            socks += Sock(spec, cid, webSocket)
            st.markRead(spec, cid)
            webSocket.send(js(mapOf("type" to "thread", "messages" to st.thread(spec, cid).map(st::msgJson), "me" to spec,
                "other" to mapOf("id" to cid, "full_name" to st.name(cid)))).toString())
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            val content = (o?.get("content") as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            when {
                o?.get("type") != JsonPrimitive("message") -> webSocket.send("""{"type":"error","detail":"Неизвестный тип сообщения"}""")
                content.isEmpty() -> webSocket.send("""{"type":"error","detail":"Пустое сообщение"}""")
                st.linked(spec, cid) -> st.send(spec, cid, content.take(4000))
            }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            socks.removeIf { it.ws === webSocket }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            socks.removeIf { it.ws === webSocket }
        }
    })

    private fun handle(r: RecordedRequest): MockResponse = try {
        val path = r.requestUrl!!.encodedPath
        when {
            path.startsWith("/uploads/") -> st.files[path]?.let { (type, bytes) ->
                MockResponse().setHeader("Content-Type", type).setBody(okio.Buffer().write(bytes))
            } ?: reply(404, mapOf("detail" to "Файл не найден"))
            path == "/documents/agency" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(AGENCY)
            !path.startsWith("/api/") -> reply(404, mapOf("detail" to "Не найдено"))
            r.getHeader("X-Cabinet") != "specialist" -> reply(400, mapOf("detail" to "Не указан кабинет (X-Cabinet)"))
            else -> {
                val segs = path.trim('/').split('/')
                val hits = ROUTES.filter { rt -> rt.pat.size == segs.size && rt.pat.indices.all { rt.pat[it] == "{}" || rt.pat[it] == segs[it] } }
                val rt = hits.firstOrNull { it.m == r.method } ?: throw Http(if (hits.isEmpty()) 404 else 405, if (hits.isEmpty()) "Не найдено" else "Метод не поддерживается")
                val out = rt.h(Ctx(r, segs.filterIndexed { i, _ -> rt.pat[i] == "{}" }, st))
                out as? MockResponse ?: reply(200, if (out == null || out == Unit) mapOf("ok" to true) else out)
            }
        }
    } catch (e: Http) {
        reply(e.code, mapOf("detail" to e.message))
    } catch (e: Exception) {
        System.err.println("stand-in: ${r.method} ${r.path}: $e")
        reply(400, mapOf("detail" to "Некорректный запрос"))
    }

    private const val AGENCY = """<!doctype html><html lang="ru"><head><meta charset="utf-8"><title>Агентский договор</title></head><body>
<h1>Агентский договор (оферта)</h1>
<p>Площадка привлекает клиентов и принимает оплату от имени специалиста. Специалист оказывает услуги лично и
отвечает за их качество. Вознаграждение площадки удерживается из каждой оплаты; остаток выплачивается специалисту
по окончании периода.</p>
<p>Нажимая «Принять», специалист присоединяется к договору.</p></body></html>"""
}

fun main(args: Array<String>) {
    val url = StandIn.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Stand-in for the service's server (not the real one): $url")
    StandIn.ACCOUNTS.forEach { (e, p, t) -> println("  $e / $p — $t") }
    Thread.currentThread().join()
}
