package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState

import online.solnevel.specialist.net.Api

private suspend fun sendForgotPassword(
    onSent: () -> Unit,
    email: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Failures are ignored; the dialog reports the request as sent either way.
    runCatching {
        val trimmed = email.value.trim()
        Api.forgotPassword(trimmed)
    }
    // Runs whether or not the request threw, so the form never stays busy.
    busy.value = false
    onSent()
}
