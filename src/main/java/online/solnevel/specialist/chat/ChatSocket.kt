package online.solnevel.specialist.chat

import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ChatHistory
import online.solnevel.specialist.net.ChatMessage

/**
 * WebSocket переписки с [otherId] (куки сессии из Api.http). Колбэки приходят в главном потоке:
 * [onThread] — вся переписка при подключении, [onMessage] — каждое новое сообщение,
 * [onConnected] — поднят ли сокет.
 */
class ChatSocket(
    private val otherId: Int,
    private val onThread: (ChatHistory) -> Unit,
    private val onMessage: (ChatMessage) -> Unit,
    private val onConnected: (Boolean) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var ws: WebSocket? = null
    @Volatile private var open = false

    fun connect() {
        if (ws != null) return
        // https → wss, http → ws
        val req = Request.Builder()
            .url("ws" + Api.BASE.removePrefix("http") + "/api/cabinet/chat/$otherId/ws")
            .header("X-Cabinet", "specialist")
            .build()
        ws = Api.http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                open = true
                main.post { onConnected(true) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Неразборчивый кадр пропускается.
                runCatching {
                    val frame = Api.json.parseToJsonElement(text).jsonObject
                    when (frame["type"]?.jsonPrimitive?.content) {
                        "thread" -> Api.json.decodeFromJsonElement(ChatHistory.serializer(), frame)
                            .let { main.post { onThread(it) } }
                        "message" -> Api.json.decodeFromJsonElement(ChatMessage.serializer(), frame["message"] as JsonObject)
                            .let { main.post { onMessage(it) } }
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = down(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = down(webSocket)
        })
    }

    private fun down(webSocket: WebSocket) {
        if (ws === webSocket) { open = false; ws = null }
        main.post { onConnected(false) }
    }

    /** false — сокет не поднят (экран тогда шлёт через REST). */
    fun send(text: String): Boolean {
        val socket = ws
        if (!open || socket == null) return false
        return socket.send(buildJsonObject { put("type", "message"); put("content", text) }.toString())
    }

    fun disconnect() {
        open = false
        ws?.close(1000, null)
        ws = null
    }

    fun close() = disconnect()
}
