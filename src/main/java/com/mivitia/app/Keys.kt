package com.mivitia.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * This app's device keys in the AndroidKeyStore, StrongBox-backed where available. MANUAL and AUTO
 * are EC signing keys; UNLOCK is an AES-GCM key that wraps the unlock secret.
 */
object Keys {
    const val MANUAL = "pirin-sign"
    const val AUTO = "pirin-auto"
    /** AES-GCM key that protects the persisted unlock secret. */
    const val UNLOCK = "pirin-unlock"
    private const val STORE = "AndroidKeyStore"

    private fun store(): KeyStore = KeyStore.getInstance(STORE).apply { load(null) }

    fun exists(alias: String): Boolean = store().containsAlias(alias)

    /** The device public key (base64 SPKI DER) for the given key, generating it on first use. */
    fun ensure(alias: String, auth: Boolean): String {
        if (!exists(alias)) generate(alias, auth)
        val cert = store().getCertificate(alias)
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }

    private fun generateSpec(alias: String, requireAuth: Boolean, strongBox: Boolean): KeyGenParameterSpec {
        val b = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        if (requireAuth) {
            b.setUserAuthenticationRequired(true)
            // Every use needs a strong biometric or the device credential.
            b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
            b.setInvalidatedByBiometricEnrollment(true)
        }
        if (strongBox) b.setIsStrongBoxBacked(true)
        return b.build()
    }

    private fun generate(alias: String, auth: Boolean) {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
        try {
            kpg.initialize(generateSpec(alias, auth, strongBox = true))
            kpg.generateKeyPair()
        } catch (e: StrongBoxUnavailableException) {
            kpg.initialize(generateSpec(alias, auth, strongBox = false))
            kpg.generateKeyPair()
        }
    }

    private fun privateKey(alias: String): PrivateKey = store().getKey(alias, null) as PrivateKey

    /** Build a Signature init'd for signing; the caller authenticates it if the key needs it. */
    fun signer(alias: String): Signature =
        Signature.getInstance("SHA256withECDSA").apply { initSign(privateKey(alias)) }

    /** Both signing keys are there and still open for signing (a new biometric enrolment voids one). */
    fun usable(): Boolean = runCatching { signer(MANUAL); signer(AUTO) }.isSuccess

    fun sign(alias: String, message: ByteArray): ByteArray {
        val s = signer(alias)
        s.update(message)
        return s.sign()
    }

    /** AES-256-GCM wrap key kept in the AndroidKeyStore. Every use needs a strong biometric or the
     * device credential. */
    fun ensureUnlockKey(): SecretKey {
        val st = store()
        if (!st.containsAlias(UNLOCK)) {
            val kpg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE)
            kpg.init(
                KeyGenParameterSpec.Builder(UNLOCK, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build()
            )
            kpg.generateKey()
        }
        return st.getKey(UNLOCK, null) as SecretKey
    }

    /** A Cipher init'd to encrypt (wrap) or decrypt (unwrap, needs the prompt's IV) the unlock secret. */
    fun unlockCipher(encrypt: Boolean, iv: ByteArray? = null): Cipher {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        if (encrypt) c.init(Cipher.ENCRYPT_MODE, ensureUnlockKey())
        else c.init(Cipher.DECRYPT_MODE, ensureUnlockKey(), GCMParameterSpec(128, iv))
        return c
    }

    /** Forget the device keys. The next ensure generates fresh ones. */
    fun forget() {
        val st = store()
        for (a in listOf(MANUAL, AUTO, UNLOCK)) if (st.containsAlias(a)) st.deleteEntry(a)
    }
}
