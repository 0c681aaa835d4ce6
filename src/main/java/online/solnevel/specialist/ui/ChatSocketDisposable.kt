/*
 * Closes the given chat socket when Compose disposes the effect returning this result.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.DisposableEffectResult

import online.solnevel.specialist.chat.ChatSocket

class ChatSocketDisposable(private val socket: ChatSocket): DisposableEffectResult {
    override fun dispose() {
        socket.close()
    }
}
