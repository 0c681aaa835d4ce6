package online.solnevel.specialist

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.ui.HTTheme

class MainActivity : FragmentActivity() {
    // значение extra "open" из последнего интента ("" — нет)
    var pendingOpen by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)
        pendingOpen = intent.getStringExtra("open") ?: ""
        setContent { HTTheme { AppRoot(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The activity's own intent is not replaced here, so the extra is read from the argument;
        // an intent without it resets pendingOpen to empty.
        pendingOpen = intent.getStringExtra("open") ?: ""
    }

    /** Доступна ли сильная биометрия. */
    fun canUseBiometrics(): Boolean =
        BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /** Системный промпт с CryptoObject: при успехе отдаёт разблокированный шифр. */
    fun biometricPrompt(title: String, cipher: Cipher, onSuccess: (Cipher) -> Unit, onFail: (String) -> Unit) {
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // A result without a cipher goes to onFail, so onSuccess receives only an
                    // authenticated cipher.
                    result.cryptoObject?.cipher?.let(onSuccess) ?: onFail("Ошибка криптообъекта")
                }
                // Tapping the negative button also arrives here, so onFail covers cancellation; a
                // rejected fingerprint only keeps the prompt open.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onFail(errString.toString())
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText("Отмена")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
