/*
 * Exposes ExamRoomModel.navigate as a one-argument function; each invoke passes the Int straight
 * through to the bound receiver.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamRoomNavigateRef(boundReceiver: Any?) : FunctionReferenceImpl(1, boundReceiver, ExamRoomModel::class.java, "navigate", "navigate(I)V", 0), Function1<Int, Any?> {
    override fun invoke(p1: Int) {
        (this.receiver as ExamRoomModel).navigate(p1)
    }
}
