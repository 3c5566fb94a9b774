/*
 * Returns the activity's ViewModelStore each time the function is invoked, reading the property
 * again on every call.
 */
package sch.smkwaskita.cbt

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

import kotlin.jvm.functions.Function0

class MainActivityUpdaterStoreProducer(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke() = activity.viewModelStore
}
