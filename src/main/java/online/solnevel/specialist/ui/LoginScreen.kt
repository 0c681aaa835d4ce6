package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import online.solnevel.specialist.MainActivity
import online.solnevel.specialist.OfferBiometricDialog
import online.solnevel.specialist.auth.BioStore
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ApiException
import online.solnevel.specialist.net.User
import online.solnevel.specialist.tryBiometricLogin

@Composable
fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** Вход по email и паролю; пускает только специалиста. Пользователь или текст ошибки. */
internal suspend fun performSpecialistLogin(email: String, password: String): Pair<User?, String?> = try {
    val response = Api.login(email, password)
    if (response.ok && response.user?.role == "specialist") response.user to null else null to "Вход только для специалистов"
} catch (e: ApiException) {
    null to (e.message ?: "Ошибка входа")
} catch (e: Exception) {
    null to "Нет соединения с сервером."
}

@Composable
fun LoginScreen(activity: MainActivity, onLoggedIn: (User) -> Unit) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var register by remember { mutableStateOf(false) }
    var forgot by remember { mutableStateOf(false) }
    // Signed-in user waiting for the fingerprint offer to close.
    var offerFor by remember { mutableStateOf<User?>(null) }
    val scope = rememberCoroutineScope()

    if (register) { RegisterForm(onBack = { register = false }); return }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Кабинет специалиста", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        PrimaryButton("Войти", loading = busy.value) {
            busy.value = true; error.value = null
            scope.launch {
                val (user, err) = performSpecialistLogin(email.value.trim(), password.value)
                busy.value = false
                if (user == null) { error.value = err; return@launch }
                activity.lastCreds = email.value.trim() to password.value
                // После входа по паролю — предложить вход по отпечатку.
                if (activity.canUseBiometrics() && !BioStore.isEnabled(activity)) offerFor = user else onLoggedIn(user)
            }
        }
        if (BioStore.isEnabled(activity)) OutlinedButton(
            onClick = {
                error.value = null
                tryBiometricLogin(activity,
                    onCreds = { savedEmail, savedPassword -> busy.value = true; scope.launch { biometricUnlock(savedEmail, savedPassword, onLoggedIn, busy, error) } },
                    onFail = { if (it.isNotBlank()) error.value = it })
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Icon(Icons.Filled.Fingerprint, contentDescription = null); Text("Вход по отпечатку", Modifier.padding(start = 8.dp)) }
        TextButton(onClick = { forgot = true }) { Text("Забыли пароль?") }
        TextButton(onClick = { register = true }) { Text("Регистрация специалиста") }
    }

    if (forgot) ForgotPasswordDialog(email.value) { forgot = false }
    offerFor?.let { user ->
        OfferBiometricDialog(activity, email.value.trim(), password.value) { offerFor = null; onLoggedIn(user) }
    }
}

@Composable
private fun ForgotPasswordDialog(initial: String, onClose: () -> Unit) {
    val email = remember { mutableStateOf(initial) }
    val busy = remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Восстановление пароля") },
        text = {
            if (sent) Text("Письмо для сброса пароля отправлено на ${email.value.trim()}")
            else OutlinedTextField(email.value, { email.value = it }, label = { Text("E-mail") }, singleLine = true)
        },
        confirmButton = {
            if (sent) TextButton(onClick = onClose) { Text("OK") }
            else TextButton(
                onClick = { busy.value = true; scope.launch { sendPasswordReset({ sent = true }, email, busy) } },
                enabled = !busy.value,
            ) { Text("Отправить") }
        },
        dismissButton = { if (!sent) TextButton(onClick = onClose) { Text("Отмена") } },
    )
}

@Composable
private fun RegisterForm(onBack: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("doctor") }
    val password = remember { mutableStateOf("") }
    val success = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    @Composable
    fun field(label: String, state: MutableState<String>, kind: KeyboardType = KeyboardType.Text) =
        OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
            visualTransformation = if (kind == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = kind))

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Регистрация специалиста", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (success.value) {
            Text("Письмо для подтверждения отправлено на ${email.value.trim()}")
        } else {
            field("ФИО", name)
            field("E-mail", email, KeyboardType.Email)
            field("Телефон", phone, KeyboardType.Phone)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("doctor" to "Врач", "trainer" to "Тренер", "nutritionist" to "Нутрициолог").forEach { (code, label) ->
                    FilterChip(selected = type.value == code, onClick = { type.value = code }, label = { Text(label) })
                }
            }
            field("Пароль", password, KeyboardType.Password)
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            PrimaryButton("Зарегистрироваться", loading = busy.value) {
                busy.value = true; error.value = null
                scope.launch { submitRegistration(name, email, phone, type, password, success, error, busy) }
            }
        }
        TextButton(onClick = onBack) { Text("Ко входу") }
    }
}
