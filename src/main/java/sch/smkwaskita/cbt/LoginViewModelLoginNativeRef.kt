/*
 * Two-argument function value bound to a LoginViewModel; invoke passes both Strings, in the same
 * order, to loginNative() and returns Unit.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginViewModelLoginNativeRef(boundReceiver: Any?) : FunctionReferenceImpl(2, boundReceiver, LoginViewModel::class.java, "loginNative", "loginNative(Ljava/lang/String;Ljava/lang/String;)V", 0), Function2<String, String, Any?> {
    override fun invoke(p1: String, p2: String) {
        (this.receiver as LoginViewModel).loginNative(p1, p2)
    }
}
