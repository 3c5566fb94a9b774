/*
 * Holds the serialized session record; a null read means nothing is stored.
 */
package sch.smkwaskita.cbt.auth

interface AuthStorage {
    @Throws(AuthFailure::class)
    fun read(): String?
    @Throws(AuthFailure::class)
    fun write(value: String)
}
