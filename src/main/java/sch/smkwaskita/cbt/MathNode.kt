/*
 * A math tree node: children, sub, sup and rows nest further nodes, and every field except kind
 * defaults to empty.
 */
package sch.smkwaskita.cbt

data class MathNode(
    val kind: String,
    val text: String = "",
    val children: List<MathNode> = emptyList(),
    val sub: MathNode? = null,
    val sup: MathNode? = null,
    val rows: List<List<MathNode>> = emptyList(),
    val style: String = "",
    val left: String = "",
    val right: String = "",
)
