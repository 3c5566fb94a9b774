/*
 * Holds both tokens and their lifetime, and toString shows neither token.
 */
package sch.smkwaskita.cbt.auth

class TokenPair(
    val access: String,
    val refresh: String,
    val expiresIn: Long,
) { override fun toString(): String = "TokenPair([redacted])" }
