/*
 * Marks the welcome as done once three seconds have passed.
 */
package sch.smkwaskita.updates

import kotlinx.coroutines.delay

internal suspend fun awaitWelcome(
    welcomeDone: androidx.compose.runtime.MutableState<Boolean>,
) {
    delay(3000)
    welcomeDone.value = true
}
