/*
 * One-argument function value bound to an ExamRoomModel; invoke hands the given String to
 * transfer() and returns Unit, matching the recorded signature.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamRoomTransferRef(boundReceiver: Any?) : FunctionReferenceImpl(1, boundReceiver, ExamRoomModel::class.java, "transfer", "transfer(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p1: String) {
        (this.receiver as ExamRoomModel).transfer(p1)
    }
}
