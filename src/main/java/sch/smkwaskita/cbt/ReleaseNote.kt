/*
 * Holds one release note as a type string and its text.
 */
package sch.smkwaskita.cbt

data class ReleaseNote(val type: String, val text: String)
