package sch.smkwaskita.cbt

import android.graphics.Bitmap

object QuestionImageDecoder {
    /**
     * The body must fit the declared size and hash to the declared sha256; the decode is the one
     * answer photos use.
     */
    fun decode(bytes: ByteArray, media: QuestionMedia): Bitmap {
        require(bytes.size <= media.bytes)
        return decodeVerifiedImage(bytes, media.sha256)
    }
}
