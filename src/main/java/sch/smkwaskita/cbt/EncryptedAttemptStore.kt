/*
 * Keeps one UTF-8 string per owner as an AES-GCM encrypted file under the environment's no-backup
 * directory, using a key kept in the Android Keystore. The stored layout is a version byte of 1, a
 * 12-byte IV, then ciphertext with its tag. The binding bytes go in as additional authenticated
 * data, so a file only decrypts with the same binding it was written with. Both read and write
 * turn any failure into ApiFailure("LOCAL_STORAGE_FAILED").
 */
package sch.smkwaskita.cbt

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import sch.smkwaskita.environment.SchoolEnvironment

class EncryptedAttemptStore(
    private val file: AtomicFile,
    private val key: () -> SecretKey,
    private val binding: ByteArray,
) : JournalStore {

    /**
     * The file name and the binding share one prefix, so owner "42" with no photo attempt gives
     * "attempt-42-v1.bin", and a binding of the package name, ":attempt-v1:42" and the environment
     * suffix.
     */
    constructor(
        context: Context,
        owner: String,
        photoAttempt: String? = null,
        environment: SchoolEnvironment = SchoolEnvironment.current(context),
        photoEpoch: String? = null,
    ) : this(
        AtomicFile(File(environment.directory(context.noBackupFilesDir), "${prefix(photoAttempt, photoEpoch)}-${safeOwner(owner)}-v1.bin")),
        { androidKey() },
        "${context.packageName}:${prefix(photoAttempt, photoEpoch)}-v1:$owner${environment.suffix}".toByteArray(),
    )

    @Synchronized
    override fun read(): String? {
        // The .bak file is checked as well because AtomicFile can restore from it when reading.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        return try {
            val body = file.openRead().use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // Ciphertext may exceed the plaintext limit by the header and tag overhead.
                    val remaining = (MAX + 65) - out.size()
                    val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    require(out.size() <= MAX + 64)
                }
                out.toByteArray()
            }
            // Checks the version byte and a length of at least 30 before decrypting.
            require(body.size >= 30 && body[0] == 1.toByte())
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Bytes 1 to 12 are the IV, and the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, body.copyOfRange(1, 13)))
            cipher.updateAAD(binding)
            // A wrong key, changed bytes or a different binding make doFinal throw, which the
            // catch reports as a storage failure.
            String(cipher.doFinal(body, 13, body.size - 13), Charsets.UTF_8)
        } catch (error: Exception) {
            throw ApiFailure("LOCAL_STORAGE_FAILED")
        }
    }

    @Synchronized
    override fun write(value: String) {
        try {
            val plain = value.toByteArray(Charsets.UTF_8)
            require(plain.size <= MAX)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed because the key requires randomized encryption, so the cipher
            // creates a fresh one for each write.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            cipher.updateAAD(binding)
            require(cipher.iv.size == 12)
            // Layout: format version byte, 12-byte IV, then GCM ciphertext with tag.
            val body = byteArrayOf(1) + cipher.iv + cipher.doFinal(plain)
            val out = file.startWrite()
            try {
                out.write(body)
                file.finishWrite(out)
            } catch (error: Exception) {
                // failWrite discards the partial output, so the last finished file stays readable.
                file.failWrite(out)
                throw error
            }
        } catch (error: Exception) {
            throw ApiFailure("LOCAL_STORAGE_FAILED")
        }
    }

    companion object {
        private const val MAX = 48 * 1024 * 1024

        /**
         * Synchronized so two first calls in one process cannot both find no key and each generate
         * one.
         */
        @Synchronized
        private fun androidKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val alias = "waskita.cbt.attempt.v1"
            (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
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

        private fun prefix(attempt: String?, epoch: String?): String {
            // An epoch needs an attempt, so attempt "7" with epoch "3" gives "photo-7-epoch-3".
            require(epoch == null || attempt != null)
            return attempt?.let { "photo-${safeOwner(it)}${if (epoch == null) "" else "-epoch-${safeOwner(epoch)}"}" } ?: "attempt"
        }

        private fun safeOwner(id: String): String {
            // Only accepts 1 to 20 digits with no leading zero, which keeps path characters out of
            // file names.
            require(Regex("[1-9][0-9]{0,19}").matches(id))
            return id
        }

        fun photoEpochs(context: Context, owner: String, attempt: String, environment: SchoolEnvironment = SchoolEnvironment.current(context)): List<String?> {
            // For attempt "7" and owner "42", the files "photo-7-42-v1.bin" and
            // "photo-7-epoch-3-42-v1.bin.bak" give ["3", null]. Distinct merges a file with its
            // .bak, and null sorts as 0 and so comes last.
            val pattern = Regex("photo-${safeOwner(attempt)}(?:-epoch-([1-9][0-9]{0,19}))?-${safeOwner(owner)}-v1\\.bin(?:\\.bak)?")
            return environment.directory(context.noBackupFilesDir)
                .list()
                .orEmpty()
                .mapNotNull(pattern::matchEntire)
                .map { it.groupValues[1].ifEmpty { null } }
                .distinct()
                .sortedByDescending { it?.toLongOrNull() ?: 0L }
        }
    }
}
