package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.User

/**
 * Job behind the biometric unlock: logs in with the given credentials and either hands the
 * [online.solnevel.specialist.net.User] to the caller or shows the error.
 */
internal suspend fun biometricUnlock(
    email: String,
    password: String,
    onLoggedIn: (User) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val (user, err) = performSpecialistLogin(email, password)
    // Busy is cleared before either branch, so the spinner stops whether the login succeeded or
    // failed.
    busy.value = false
    if (user != null) onLoggedIn(user) else error.value = err
}
