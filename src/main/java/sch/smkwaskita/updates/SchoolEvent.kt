/*
 * Holds one school event's texts, styling, start and end times, and optional image path and hash.
 */
package sch.smkwaskita.updates

data class SchoolEvent(
    val id: String, val kind: String, val palette: String, val icon: String,
    val title: String, val tagline: String, val message: String, val footer: String,
    val startsAt: Long, val endsAt: Long, val imagePath: String?, val imageSha: String?,
)
