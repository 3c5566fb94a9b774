/*
 * Produces a verified ImageBitmap for an event. The bytes come from a cache file named by the
 * hash, or else from the feed. They must match the digest and fall within pixel bounds. They are
 * written to the cache only after both checks pass, and any exception along the way gives null.
 */
package sch.smkwaskita.updates

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.security.MessageDigest

// Loads an event image from the cache or the feed; the bytes must match the expected SHA-256.
internal fun loadEventBitmap(context: Context, sha: String, path: String): ImageBitmap? =
    runCatching {
        val directory = File(context.cacheDir, "event-images")
        directory.mkdirs()
        val cached = File(directory, "$sha.png")
        fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // A cache file larger than the 1,500,000-byte limit given to the fetch, or one that no
        // longer matches its hash (a damaged write), is ignored and the image is fetched again.
        val stored = if (cached.isFile && cached.length() <= 1_500_000L) {
            cached.readBytes().takeIf { digest(it) == sha }
        } else {
            null
        }
        // The digest is lowercase hex, so a sha given in uppercase never matches.
        val data = stored ?: EventFeed.fetch(path, 1_500_000).also { require(digest(it) == sha) }
        // Decoding with bounds only reads the dimensions without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        require(bounds.outWidth in 64..2400 && bounds.outHeight in 64..1600)
        // Fetched bytes are written, replacing a damaged cache file.
        if (stored == null) cached.writeBytes(data)
        BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap()
    }.getOrNull()
