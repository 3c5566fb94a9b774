/*
 * Two-argument function value bound to a LoginViewModel; invoke passes a String and a nullable
 * JSONObject to notificationCall() and returns its JSONObject result, which may be null.
 */
package sch.smkwaskita.cbt

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

internal class LoginViewModelNotificationCallRef(boundReceiver: Any?) : FunctionReferenceImpl(2, boundReceiver, LoginViewModel::class.java, "notificationCall", "notificationCall(Ljava/lang/String;Lorg/json/JSONObject;)Lorg/json/JSONObject;", 0), Function2<String, JSONObject?, Any?> {
    override fun invoke(p1: String, p2: JSONObject?): JSONObject? = (this.receiver as LoginViewModel).notificationCall(p1, p2)
}
