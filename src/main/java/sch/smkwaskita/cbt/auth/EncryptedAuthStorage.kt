/*
 * Keeps one string per environment, AES-GCM sealed under an Android Keystore key, with the
 * environment-bound binding fed in as associated data. read() and write() share one byte layout:
 * version byte 1, a 12-byte IV, then ciphertext with a 16-byte tag. AtomicFile replaces the whole
 * file on each write. Every failure in either method, whether I/O, crypto or size, surfaces only
 * as AuthFailure with Reason.STORAGE. The primary constructor takes the file, key supplier and
 * binding directly, while the secondary one builds them from the context and environment.
 */
package sch.smkwaskita.cbt.auth

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import sch.smkwaskita.environment.SchoolEnvironment

/**
 * The sign-in state of one environment, sealed like the attempt journal: AES-GCM with an Android
 * Keystore key, the package and environment bound in as associated data, in noBackupFilesDir.
 */
class EncryptedAuthStorage(
    private val file: AtomicFile,
    private val key: () -> SecretKey,
    private val binding: ByteArray,
) : AuthStorage {

    /**
     * Both the file's directory and the binding carry the environment, so each environment has its
     * own file, and a body moved between them fails decryption.
     */
    constructor(context: Context, environment: SchoolEnvironment) : this(
        AtomicFile(File(environment.directory(context.noBackupFilesDir), "mobile-auth-v1.bin")),
        { androidKey() },
        "${context.packageName}:mobile-auth-v1${environment.suffix}".toByteArray(),
    )

    /**
     * This locks only this instance, so two instances over the same file are not ordered against
     * each other.
     */
    @Synchronized
    override fun read(): String? {
        // As in EncryptedAttemptStore, a leftover .bak alone still counts as stored data.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        return try {
            // The limit of MAX + 29 is the plaintext cap plus 1 version byte, 12 IV bytes and a
            // 16-byte tag; at 65,536 plaintext bytes the body is 65,565 bytes, and anything longer
            // throws.
            val body = file.openRead().use { readBytesBounded(it, MAX + 29) }
            // Layout: format version byte 1, 12-byte IV, then GCM ciphertext with tag.
            require(body.size >= 29 && body[0] == 1.toByte())
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV is bytes 1 to 12; copyOfRange's end index 13 is exclusive.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, body.copyOfRange(1, 13)))
            // A file written for another package or environment fails the GCM tag check.
            cipher.updateAAD(binding)
            // The ciphertext with its tag starts at offset 13; doFinal throws if the tag check
            // fails, so no unverified text is returned.
            String(cipher.doFinal(body, 13, body.size - 13), Charsets.UTF_8)
        } catch (_: Exception) {
            // Any exception, including a missing key or a truncated file, is reported the same
            // way, and the original exception is not attached.
            throw AuthFailure(AuthFailure.Reason.STORAGE)
        }
    }

    @Synchronized
    override fun write(value: String) {
        try {
            val plain = value.toByteArray(Charsets.UTF_8)
            // This is the same MAX that read() allows, so anything written here can be read back.
            require(plain.size <= MAX)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the provider picks a random one, which the key's
            // randomized-encryption setting requires.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            cipher.updateAAD(binding)
            // read() takes exactly 12 IV bytes, so any other length would write a file that can't
            // be parsed.
            require(cipher.iv.size == 12)
            // A 10-byte plaintext gives 1 + 12 + 26 bytes, because the 16-byte tag is appended to
            // the 10 ciphertext bytes.
            val body = byteArrayOf(1) + cipher.iv + cipher.doFinal(plain)
            val out = file.startWrite()
            try {
                out.write(body)
                // The new contents replace the old file only at finishWrite.
                file.finishWrite(out)
            } catch (error: Exception) {
                // failWrite discards the partial write and leaves the previous file in place; the
                // error is rethrown and turned into STORAGE below.
                file.failWrite(out)
                throw error
            }
        } catch (_: Exception) {
            throw AuthFailure(AuthFailure.Reason.STORAGE)
        }
    }

    companion object {
        /**
         * That is 65,536 bytes of UTF-8 plaintext.
         */
        private const val MAX = 64 * 1024

        /**
         * This lock is on the companion, so two threads cannot both find the alias missing and
         * each generate a key.
         */
        @Synchronized
        private fun androidKey(): SecretKey {
            // load(null) must come before the Keystore can be queried.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val alias = "waskita.cbt.auth.v1"
            (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
            // Only reached when no key exists under the alias; later calls return the stored key.
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            // The spec allows only GCM without padding, and with randomized encryption required,
            // write() cannot supply its own IV.
            generator.init(KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build())
            return generator.generateKey()
        }
    }
}
