/*
 * Bound no-argument reference that, when invoked, casts its receiver to ExamRoomModel and calls
 * loadImages(), returning nothing to the caller.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamRoomLoadImagesRef(boundReceiver: Any?) : FunctionReferenceImpl(0, boundReceiver, ExamRoomModel::class.java, "loadImages", "loadImages()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as ExamRoomModel).loadImages()
    }
}
