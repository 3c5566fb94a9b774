package sch.smkwaskita.cbt

import android.graphics.Bitmap
import android.graphics.Matrix

import java.io.ByteArrayOutputStream

object AnswerPhotoCodec {
    fun encode(source: Bitmap, rotation: Int): ByteArray {
        // Caps the longest side at 2200 px, e.g. 4400×3300 scales by 0.5 to 2200×1650; smaller
        // images keep their size.
        val scale = minOf(1f, 2200f / maxOf(source.width, source.height))
        var bitmap = if (scale < 1f) Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt(),
            (source.height * scale).toInt(),
            true,
        ) else source
        if (rotation != 0) {
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotation.toFloat()) }, true)
            // Frees the scaled intermediate, but never the caller's bitmap or the rotation result.
            if (bitmap !== source && bitmap !== rotated) bitmap.recycle()
            bitmap = rotated
        }
        return try {
            // Lowers JPEG quality step by step until the result fits.
            listOf(88, 78, 68, 58).forEach { quality ->
                val out = ByteArrayOutputStream()
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
                if (out.size() <= 1900000) return out.toByteArray()
            }
            // Reached when even quality 58 exceeds 1900000 bytes; the finally block still frees
            // any bitmap created here.
            throw IllegalArgumentException("Photo too large")
        } finally { if (bitmap !== source) bitmap.recycle() }
    }
}
