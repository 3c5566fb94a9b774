/*
 * Holds one school notice's fields, including its read flag.
 */
package sch.smkwaskita.updates

data class SchoolNotice(
    val id: String,
    val category: String,
    val title: String,
    val body: String,
    val actionPath: String,
    val read: Boolean
)
