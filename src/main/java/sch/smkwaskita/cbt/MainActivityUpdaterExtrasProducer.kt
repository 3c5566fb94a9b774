package sch.smkwaskita.cbt

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

import kotlin.jvm.functions.Function0

/**
 * Lazy extras source for a ViewModel lookup; the activity's defaults are read only when the
 * producer gives nothing.
 */
class MainActivityUpdaterExtrasProducer(private val extrasProducer: Function0<CreationExtras?>?, private val activity: ComponentActivity) : Function0<CreationExtras> {
    // Falls back to the activity's default extras when no producer is given or it yields null
    override fun invoke() = (extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras)
}
