/*
 * Three-argument function value bound to an ExamRoomModel; invoke passes a String, a nullable byte
 * array and a nullable String unchanged into photo().
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamRoomPhotoRef(boundReceiver: Any?) : FunctionReferenceImpl(3, boundReceiver, ExamRoomModel::class.java, "photo", "photo(Ljava/lang/String;[BLjava/lang/String;)V", 0), Function3<String, ByteArray?, String?, Any?> {
    override fun invoke(p1: String, p2: ByteArray?, p3: String?) {
        (this.receiver as ExamRoomModel).photo(p1, p2, p3)
    }
}
