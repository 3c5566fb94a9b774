/*
 * A page of answers plus a nullable next value; toString likewise hides its contents.
 */
package sch.smkwaskita.cbt

class CanonicalPage(
    val items: List<CanonicalAnswer>,
    val next: String?,
) {
    override fun toString(): String = "CanonicalPage(redacted)"
}
