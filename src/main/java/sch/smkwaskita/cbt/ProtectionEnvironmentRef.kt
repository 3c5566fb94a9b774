/*
 * Two-argument function value bound to an ExamRoomModel; invoke passes a Boolean and a String, in
 * that order, to environment() and returns Unit.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProtectionEnvironmentRef(boundReceiver: Any?) : FunctionReferenceImpl(2, boundReceiver, ExamRoomModel::class.java, "environment", "environment(ZLjava/lang/String;)V", 0), Function2<Boolean, String, Any?> {
    override fun invoke(p1: Boolean, p2: String) {
        (this.receiver as ExamRoomModel).environment(p1, p2)
    }
}
