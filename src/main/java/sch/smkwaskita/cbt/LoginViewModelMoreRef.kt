/*
 * Bound zero-argument reference that calls more() on its LoginViewModel receiver each time the
 * function value is invoked.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginViewModelMoreRef(boundReceiver: Any?) : FunctionReferenceImpl(0, boundReceiver, LoginViewModel::class.java, "more", "more()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as LoginViewModel).more()
    }
}
