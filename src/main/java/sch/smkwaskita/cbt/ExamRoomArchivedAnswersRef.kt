/*
 * Wraps a captured ExamRoomModel as a no-argument function value whose invoke calls
 * archivedAnswers() on it and returns the resulting Map.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamRoomArchivedAnswersRef(boundReceiver: Any?) : FunctionReferenceImpl(0, boundReceiver, ExamRoomModel::class.java, "archivedAnswers", "archivedAnswers()Ljava/util/Map;", 0), Function0<Any?> {
    override fun invoke() = (this.receiver as ExamRoomModel).archivedAnswers()
}
