package sch.smkwaskita.cbt

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.security.MessageDigest

object QuestionImageDecoder {
    /**
     * The body must hash to the declared sha256. As for answer photos, a bounds-only decode checks
     * the dimensions before any pixels are allocated.
     */
    fun decode(bytes: ByteArray, media: QuestionMedia): Bitmap {
        require(bytes.size <= media.bytes && MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it)
        } == media.sha256)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth in 64..2400 && bounds.outHeight in 64..2400)
        val sampling = BitmapFactory.Options().apply {
            inSampleSize = if (maxOf(bounds.outWidth, bounds.outHeight) > 1200) 2 else 1
        }
        return requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampling))
    }
}
