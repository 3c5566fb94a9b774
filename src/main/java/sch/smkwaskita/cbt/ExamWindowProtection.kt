/*
 * Guards exam windows by marking them secure, hiding overlays on Android 12+, and laying a
 * full-screen cover view over each window's decor. register wraps the window callback to track
 * focus and swallow obscured touches. Those callbacks and the public setters all feed evaluate,
 * which decides whether a violation exists, shows or hides every cover, and reports the result
 * with a reason to changed. schedule merges repeated re-evaluation requests into one main-loop
 * post, and dispose restores each original callback.
 */
package sch.smkwaskita.cbt

import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView

/**
 * Applies exam-specific Window policy: secure flag, hidden overlays where supported
 * (Android 12+), and a cover mask shown while the exam window is not safe to display.
 */
class ExamWindowProtection(
    private val changed: (Boolean, String) -> Unit
) {
    /**
     * Per-window record of the cover view, the callback to restore later, and the latest focus
     * state that evaluate reads.
     */
    private data class Entry(
        val window: Window,
        val mask: View,
        val callback: Window.Callback,
        var focused: Boolean
    )

    /**
     * Bound to the main looper so deferred evaluations and view removal run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val entries = LinkedHashMap<Window, Entry>()
    private val reconcile = Runnable { evaluate() }

    private var active = false
    private var resumed = false
    private var confirmedDeparture = false
    private var overlay = false
    private var multiple = false
    private var keepAwake = false
    /**
     * Becomes false on any violation and stays false until contentCovered runs, keeping the cover
     * up after the violation itself clears.
     */
    private var coverReady = true

    fun register(window: Window): () -> Unit {
        // A repeat registration gets a no-op handle, so only the first handle removes the entry.
        if (entries.containsKey(window)) return {}
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setHideOverlayWindows(true)
        }
        val root = window.decorView as ViewGroup
        val mask = object : AppCompatTextView(window.context) {
            override fun performClick(): Boolean {
                super.performClick()
                return true
            }

            override fun onTouchEvent(event: MotionEvent): Boolean {
                // A touch on the cover that is not obscured clears a previously detected overlay
                // and re-evaluates on a later main-loop pass.
                if (event.action == MotionEvent.ACTION_DOWN && !obscured(event)) {
                    this@ExamWindowProtection.overlay = false
                    schedule()
                }
                if (event.action == MotionEvent.ACTION_UP) performClick()
                // Every touch is consumed so nothing beneath the cover receives input.
                return true
            }
        }.apply {
            setText(R.string.exam_protection_cover)
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(15, 23, 42))
            gravity = Gravity.CENTER
            textSize = 18f
            setPadding(32, 32, 32, 32)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            isClickable = true
            visibility = View.GONE
        }
        root.addView(mask, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val original = window.callback
        // Initial focus comes from the decor view so evaluate is correct before the first focus
        // callback arrives.
        entries[window] = Entry(window, mask, original, root.hasWindowFocus())

        // Delegates every callback method to the original except focus changes and touch dispatch.
        val callback = object : Window.Callback by original {
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                entries[window]?.focused = hasFocus
                // Masks at once on focus loss instead of waiting for the posted evaluate.
                if (!hasFocus && active) maskAll(true)
                original.onWindowFocusChanged(hasFocus)
                schedule()
            }

            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                // While active, obscured touches are swallowed and flagged as an overlay, and
                // evaluate runs synchronously.
                if (active && obscured(event)) {
                    overlay = true
                    evaluate()
                    return true
                }
                return original.dispatchTouchEvent(event)
            }
        }
        window.callback = callback
        if (keepAwake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (active) maskAll(true)
        schedule()
        // The returned handle restores the original callback, removes the cover on a later
        // main-loop pass and re-evaluates without this window.
        return {
            entries.remove(window)
            window.callback = original
            handler.post {
                if (mask.parent === root) root.removeView(mask)
            }
            schedule()
        }
    }

    fun active(value: Boolean) {
        if (active == value) return
        active = value
        // Deactivating clears the overlay flag and the cover requirement so no cover lingers.
        if (!value) {
            coverReady = true
            overlay = false
        }
        evaluate()
    }
    /**
     * Marks the cover as acknowledged so evaluate can drop it once no violation remains.
     */
    fun contentCovered(value: Boolean) {
        coverReady = true
        evaluate()
    }

    fun keepAwake(value: Boolean) {
        if (keepAwake == value) return
        keepAwake = value
        // Updates windows already registered; later registrations pick up the flag in register.
        entries.keys.forEach {
            if (value) it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun resumed(value: Boolean) {
        resumed = value
        if (value) confirmedDeparture = false
        // Pausing evaluates immediately so the cover shows at once, while resuming defers so focus
        // callbacks can settle first.
        if (!value) evaluate() else schedule()
    }

    fun departure(confirmed: Boolean) { confirmedDeparture = confirmed; evaluate() }
    fun multiple(value: Boolean) { multiple = value; evaluate() }

    private fun schedule() {
        // Removing first means many requests leave only one pending evaluation.
        handler.removeCallbacks(reconcile)
        handler.post(reconcile)
    }

    private fun obscured(event: MotionEvent) = event.flags and
        (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0

    /**
     * A violation needs active plus multi-window, overlay, not resumed, or no focused window,
     * which also holds with no entries. Example: active and resumed with both windows unfocused
     * gives a violation, reported as "background" if departure was confirmed, otherwise
     * "focus_loss". The reason is sent even when there is no violation.
     */
    private fun evaluate() {
        val violation = active && (
            multiple || overlay || !resumed || entries.values.none { it.focused }
        )
        if (violation) coverReady = false
        maskAll(violation || (active && !coverReady))
        val reason = when {
            multiple -> "multi_window"
            overlay -> "overlay"
            confirmedDeparture -> "background"
            else -> "focus_loss"
        }
        changed(violation, reason)
    }

    private fun maskAll(hidden: Boolean) {
        entries.values.forEach { entry ->
            entry.mask.visibility = if (hidden) View.VISIBLE else View.GONE
            if (hidden) entry.mask.bringToFront()
            val root = entry.window.decorView as ViewGroup
            // While masked, sibling views are hidden from accessibility services so their content
            // is not read out.
            for (index in 0 until root.childCount) {
                val child = root.getChildAt(index)
                if (child != entry.mask) {
                    child.importantForAccessibility = if (hidden) {
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    } else View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                }
            }
        }
    }

    fun dispose() {
        handler.removeCallbacks(reconcile)
        // Iterates over a copy, restoring each original callback and detaching covers
        // synchronously.
        entries.values.toList().forEach { entry ->
            entry.window.callback = entry.callback
            (entry.mask.parent as? ViewGroup)?.removeView(entry.mask)
        }
        entries.clear()
    }
}
