// Stand-in for the phone's hardware keystore (the "AndroidKeyStore" provider), which Robolectric
// lacks: a KeyStore, an EC KeyPairGenerator and an AES KeyGenerator that take the alias from the
// app's KeyGenParameterSpec and keep the keys in memory for the life of the process. StrongBox is
// reported unavailable. The host installs it (tests and the start), as a phone provides it.
package com.mivitia.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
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

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "stand-in for the hardware keystore") {
    val held = ConcurrentHashMap<String, Any>() // alias → KeyPair or SecretKey

    private inner class Svc(type: String, algorithm: String, val make: () -> Any) :
        Service(this, type, algorithm, "stub.$type.$algorithm", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    init {
        putService(Svc("KeyStore", "AndroidKeyStore") { Store() })
        putService(Svc("KeyPairGenerator", "EC") { EcGenerator() })
        putService(Svc("KeyGenerator", "AES") { AesGenerator() })
    }

    private class Cert(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "certificate of $key"
        override fun getPublicKey() = key
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = held.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            when (val e = held[alias]) { is KeyPair -> e.private; is SecretKey -> e; else -> null }
        override fun engineGetCertificate(alias: String): Certificate? = (held[alias] as? KeyPair)?.let { Cert(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        override fun engineAliases() = Collections.enumeration(held.keys.toList())
        override fun engineSize() = held.size
        override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private fun spec(p: AlgorithmParameterSpec?): KeyGenParameterSpec {
        val s = p as? KeyGenParameterSpec ?: throw IllegalArgumentException("a KeyGenParameterSpec is needed")
        // StrongBox is always refused here; a phone refuses it only when it has no StrongBox.
        if (s.isStrongBoxBacked) throw StrongBoxUnavailableException()
        return s
    }

    private inner class EcGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        /**
         * Only the alias is taken from the spec. Its purposes and any user-authentication rule are
         * not enforced, whereas the Android keystore keeps such keys unusable until the user has
         * authenticated.
         */
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { alias = spec(params).keystoreAlias }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * The curve is fixed at secp256r1 whatever the spec asks, and the private key is an
         * ordinary software key with a readable encoded form, unlike Android keystore keys, which
         * give none.
         */
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(java.security.spec.ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            .also { held[alias ?: error("not initialised")] = it }
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val s = spec(params); alias = s.keystoreAlias; size = s.keySize
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey = SecretKeySpec(ByteArray(size / 8).also { SecureRandom().nextBytes(it) }, "AES")
            .also { held[alias ?: error("not initialised")] = it }
    }

    companion object {
        /** Installs a fresh keystore, as on a new phone, and returns it. */
        fun install(): AndroidKeyStoreStub {
            Security.removeProvider("AndroidKeyStore")
            return AndroidKeyStoreStub().also { Security.addProvider(it) }
        }
    }
}
