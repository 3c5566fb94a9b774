/*
 * Applies the active event's icon, or "standard" when no event is active.
 */
package sch.smkwaskita.updates

import android.content.Context

internal fun applyThemeIcon(context: Context, active: SchoolEvent?) {
    applyEventIcon(context, active?.icon ?: "standard")
}
