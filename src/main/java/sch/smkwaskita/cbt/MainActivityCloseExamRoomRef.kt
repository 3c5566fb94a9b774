/*
 * Bound zero-argument reference over a MainActivity; invoke casts the stored receiver and calls
 * closeExamRoom() on that activity.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainActivityCloseExamRoomRef(boundReceiver: Any?) : FunctionReferenceImpl(0, boundReceiver, MainActivity::class.java, "closeExamRoom", "closeExamRoom()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainActivity).closeExamRoom()
    }
}
