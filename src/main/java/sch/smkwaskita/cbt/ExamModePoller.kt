package sch.smkwaskita.cbt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Perbarui mode ujian setiap 250 ms selama scope masih aktif.
suspend fun CoroutineScope.pollExamMode(activity: MainActivity) {
    // Runs until the scope is cancelled; delay also ends the loop by throwing on cancellation.
    while (isActive) {
        activity.refreshExamMode()
        delay(250)
    }
}
