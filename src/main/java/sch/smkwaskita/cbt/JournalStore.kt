/*
 * Abstracts storing a single string value; read may return null.
 */
package sch.smkwaskita.cbt

interface JournalStore {
    fun read(): String?
    fun write(value: String)
}
