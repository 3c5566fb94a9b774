/*
 * One piece of content: a kind and a raw value, with an optional MathNode tree that defaults to
 * null.
 */
package sch.smkwaskita.cbt

data class ContentSegment(
    val kind: String,
    val value: String,
    val tree: MathNode? = null,
)
