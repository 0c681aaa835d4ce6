/*
 * Submits the registration form on a coroutine: it trims name, email and phone, passes type and
 * password as entered to Api.registerSpecialist, and stores the returned flag in success. An
 * ApiException puts its own message, or a fixed fallback, into error, while any other Exception
 * shows a no-connection message.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiException

/**
 * Job behind the registration form's submit: reads the form, registers the specialist, and
 * records the outcome.
 */
internal suspend fun submitRegistration(
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    type: MutableState<String>,
    password: MutableState<String>,
    success: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val registered = Api.registerSpecialist(
            name.value.trim(), email.value.trim(), phone.value.trim(),
            type.value, password.value,
        )
        success.value = registered
    } catch (e: ApiException) {
        setErrorMessage(error, e.message ?: "Ошибка регистрации")
    } catch (e: Exception) {
        setErrorMessage(error, "Нет соединения с сервером.")
    } finally {
        // In finally so the busy flag is cleared whatever the outcome of the call.
        busy.value = false
    }
}

private fun setErrorMessage(error: MutableState<String?>, message: String) {
    error.value = message
}
