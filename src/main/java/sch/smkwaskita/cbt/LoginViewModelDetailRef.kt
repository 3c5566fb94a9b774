/*
 * Exposes LoginViewModel.detail as a one-argument function; invoke passes the String unchanged to
 * the bound view model instance each time.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginViewModelDetailRef(boundReceiver: Any?) : FunctionReferenceImpl(1, boundReceiver, LoginViewModel::class.java, "detail", "detail(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p1: String) {
        (this.receiver as LoginViewModel).detail(p1)
    }
}
