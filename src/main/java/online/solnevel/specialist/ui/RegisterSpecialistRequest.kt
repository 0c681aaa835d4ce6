/*
 * Sends a specialist registration built from Compose state values and writes the outcome back into
 * state: the returned flag goes to success, failures become text in error, and busy is cleared in
 * every case.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState

import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiException

private suspend fun registerSpecialistRequest(
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    type: MutableState<String>,
    password: MutableState<String>,
    success: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // Name, email and phone are trimmed, but type and password are sent exactly as held.
        val ok = Api.registerSpecialist(
            fullName = name.value.trim(),
            email = email.value.trim(),
            phone = phone.value.trim(),
            type = type.value,
            password = password.value
        )
        success.value = ok
    } catch (e: ApiException) {
        // The server's message is shown when present; other exceptions get a fixed connection
        // message.
        error.value = e.message ?: "Ошибка регистрации"
    } catch (e: Exception) {
        error.value = "Нет соединения с сервером."
    } finally {
        busy.value = false
    }
}
