/*
 * Pairs a layout's measured width, ascent and descent with a callback that paints it.
 */
package sch.smkwaskita.cbt

import android.graphics.Canvas

data class MathBox(val width: Float, val ascent: Float, val descent: Float, val draw: (Canvas, Float, Float) -> Unit)
