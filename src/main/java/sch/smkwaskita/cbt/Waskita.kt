package sch.smkwaskita.cbt

import androidx.compose.ui.graphics.Color

/**
 * Shared app palette. Every color is fully opaque (alpha FF).
 */
object Waskita {
    val Ink = Color(0xFF172442)
    val Blue = Color(0xFF2445AB)
    val Navy = Color(0xFF101B3E)
    val Gold = Color(0xFFFFD54A)
    val Paper = Color(0xFFF4F7FC)
    val Muted = Color(0xFF637592)
    val Red = Color(0xFFB33145)
    val Amber = Color(0xFF916015)
    val Green = Color(0xFF087F64)
    val Line = Color(0xFFE1E8F4)
}
