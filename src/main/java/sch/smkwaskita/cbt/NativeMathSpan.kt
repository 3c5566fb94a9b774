/*
 * Embeds a MathNode tree in text as a ReplacementSpan. Both getSize and draw lay the tree out
 * again through NativeMath.layout from the paint's current text size and colour, so measured and
 * painted boxes match only while the paint stays unchanged between calls.
 */
package sch.smkwaskita.cbt

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import kotlin.math.ceil

/** Menggambar pohon MathNode sebagai span sebaris di dalam teks. */
class NativeMathSpan(private val tree: MathNode) : ReplacementSpan() {
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val box = NativeMath.layout(tree, paint.textSize, paint.color)
        if (fm != null) {
            // Font metrics count upward as negative, so the ascent is negated; ceil rounds outward
            // first, e.g. 10.2 becomes -11.
            fm.ascent = -ceil(box.ascent).toInt()
            fm.top = fm.ascent
            fm.descent = ceil(box.descent).toInt()
            fm.bottom = fm.descent
        }
        return ceil(box.width).toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // y is the text baseline, so the box is painted relative to it.
        NativeMath.layout(tree, paint.textSize, paint.color).draw(canvas, x, y.toFloat())
    }
}
