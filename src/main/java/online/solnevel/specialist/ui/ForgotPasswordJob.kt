package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.Api

/**
 * Job behind the forgot-password dialog: requests a password reset for the entered address.
 * The outcome is ignored and the dialog always moves on to [onSent].
 */
internal suspend fun sendPasswordReset(
    onSent: () -> Unit,
    email: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Every failure is swallowed, so the dialog always reaches onSent.
    try {
        // The address is trimmed so stray spaces from the field are not sent.
        Api.forgotPassword(email.value.trim())
    } catch (e: Throwable) {
        // Ignored: the dialog advances either way.
    }
    busy.value = false
    onSent()
}
