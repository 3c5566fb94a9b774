/*
 * Two-argument function value bound to an ExamRoomModel; invoke passes a String and an AnswerDraft
 * unchanged to edit() and returns Unit.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamRoomEditRef(boundReceiver: Any?) : FunctionReferenceImpl(2, boundReceiver, ExamRoomModel::class.java, "edit", "edit(Ljava/lang/String;Lsch/smkwaskita/cbt/AnswerDraft;)V", 0), Function2<String, AnswerDraft, Any?> {
    override fun invoke(p1: String, p2: AnswerDraft) {
        (this.receiver as ExamRoomModel).edit(p1, p2)
    }
}
