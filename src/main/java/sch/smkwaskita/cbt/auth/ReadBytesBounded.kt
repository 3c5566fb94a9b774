package sch.smkwaskita.cbt.auth

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads at most one byte past the limit, so an oversized body fails the check instead of being
 * quietly cut short.
 */
fun readBytesBounded(input: InputStream, limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = input.read(buffer, 0, minOf(buffer.size, limit + 1 - out.size()))
        if (read < 0) break
        out.write(buffer, 0, read)
        require(out.size() <= limit)
    }
    return out.toByteArray()
}
