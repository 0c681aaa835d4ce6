// A stand-in for the device's Android keystore (not the real one): Robolectric has no keystore.
// A JCA provider under the name "AndroidKeyStore": its KeyGenerator("AES") takes a
// KeyGenParameterSpec and keeps the key in memory under the spec's alias (the user-authentication
// and enrolment requirements are ignored: no sensor here), its KeyStore finds and deletes that key.
// So BioStore's own code runs unchanged in tests; the cipher itself is the JVM's AES/GCM.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for the device keystore (tests)") {
    val saved = ConcurrentHashMap<String, SecretKey>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Gen::class.java.name)
    }

    /** Registers this provider (replacing one from an earlier sandbox) with empty key storage. */
    fun install() {
        saved.clear()
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    class Gen : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bytes = ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }
            // Unlike the device keystore, whose secret keys never hand out their bytes (getEncoded
            // gives null), this returns a plain SecretKeySpec, so its material is readable and any
            // provider's cipher accepts it.
            return SecretKeySpec(bytes, "AES").also { saved[s.keystoreAlias] = it }
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * A non-null stream is ignored here; the device keystore's load rejects one with
         * IllegalArgumentException.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = saved[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { saved[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { saved.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(saved.keys.toList())
        override fun engineContainsAlias(alias: String) = saved.containsKey(alias)
        override fun engineSize() = saved.size
        override fun engineIsKeyEntry(alias: String) = saved.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
    }
}
