/*
 * Holds one student's identity and class data, and the optional profile fields default to empty
 * strings.
 */
package sch.smkwaskita.cbt

data class Student(
    val id: String,
    val name: String,
    val className: String,
    val year: String,
    val nisn: String = "",
    val gender: String = "",
    val birthPlace: String = "",
    val birthDate: String = ""
)
