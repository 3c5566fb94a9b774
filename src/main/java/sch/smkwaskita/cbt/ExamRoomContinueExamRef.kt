/*
 * Holds a bound ExamRoomModel and, when invoked with no arguments, casts the stored receiver back
 * and calls its continueExam() method.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamRoomContinueExamRef(boundReceiver: Any?) : FunctionReferenceImpl(0, boundReceiver, ExamRoomModel::class.java, "continueExam", "continueExam()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as ExamRoomModel).continueExam()
    }
}
