/*
 * Rate-limits callers with two sliding one-minute windows of millisecond timestamps; await blocks
 * until both windows allow the request, then records it.
 */
package sch.smkwaskita.cbt

import java.util.ArrayDeque

/** Blocks until a request fits the sliding one-minute budget: 80 requests in total, 40 of them answers. */
class AttemptLoadBudget(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val sleep: (Long) -> Unit = Thread::sleep,
) {
    // pages records every request, and answers records answer requests only.
    private val pages = ArrayDeque<Long>(); private val answers = ArrayDeque<Long>()
    fun await(answer: Boolean) {
        while (true) {
            val now = clock(); while (pages.peekFirst()?.let { it <= now - 60_000L } == true) pages.removeFirst()
            while (answers.peekFirst()?.let { it <= now - 60_000L } == true) answers.removeFirst()
            // The wait lasts until the oldest entry expires: first at 1000 and now at 30000 gives
            // 31001 ms.
            val wait = maxOf(if (pages.size >= 80) pages.first + 60_001L - now else 0L, if (answer && answers.size >= 40) answers.first + 60_001L - now else 0L)
            if (wait <= 0L) { pages.addLast(now); if (answer) answers.addLast(now); return }
            // Sleeps at most one second, then rechecks.
            sleep(minOf(wait, 1_000L))
        }
    }
}
