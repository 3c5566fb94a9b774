/*
 * Wraps an ExamRoomModel as a no-argument callable whose invoke runs submit() on that receiver,
 * throwing ClassCastException for any other receiver type.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamRoomSubmitRef(boundReceiver: Any?) : FunctionReferenceImpl(0, boundReceiver, ExamRoomModel::class.java, "submit", "submit()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as ExamRoomModel).submit()
    }
}
