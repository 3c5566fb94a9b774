/*
 * Refreshes the visible model repeatedly while the lifecycle is resumed, but only if the connected
 * and no-active-exam conditions hold when called.
 */
package sch.smkwaskita.cbt

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.observeRefresh(
  lifecycle: Lifecycle,
  loginState: State<LoginState>,
  examState: State<ExamRoomState>
) {
  if (loginState.value.connected && !examState.value.active) lifecycle.repeatOnLifecycle(
    Lifecycle.State.RESUMED
  ) {
    while (isActive) {
      model.refreshVisible()
      // Random.nextLong(15_000) adds 0 to 14,999 ms, so each wait lasts between 30,000 and 44,999
      // ms.
      delay(30_000L + Random.nextLong(15_000))
    }
  }
}
