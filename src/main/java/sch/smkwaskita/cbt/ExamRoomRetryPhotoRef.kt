/*
 * Zero-argument function value over an ExamRoomModel; invoke calls retryPhoto() on the captured
 * receiver and returns Unit to the caller.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamRoomRetryPhotoRef(boundReceiver: Any?) : FunctionReferenceImpl(0, boundReceiver, ExamRoomModel::class.java, "retryPhoto", "retryPhoto()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as ExamRoomModel).retryPhoto()
    }
}
