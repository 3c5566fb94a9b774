/*
 * Produces the activity's default ViewModelProvider.Factory when invoked, reading the property at
 * call time rather than at construction.
 */
package sch.smkwaskita.cbt

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

import kotlin.jvm.functions.Function0

class MainActivityUpdaterDefaultFactory(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
