/*
 * Checks two pure helpers, transfer code normalization and seat labels, against fixed inputs.
 */
package sch.smkwaskita.cbt

import org.junit.Assert.assertEquals
import org.junit.Test

class ExamRulesTest {
    @Test
    fun transferCodesAreNormalizedOrRefused() {
        // Spaces and the dash are dropped and the letters are upper-cased.
        assertEquals("ABCD2345", normalizeTransferCode(" abcd-2345 "))
        // The 32-character hex form loses its space and comes back lower-cased.
        assertEquals("0123456789abcdef0123456789abcdef", normalizeTransferCode("0123456789ABCDEF 0123456789abcdef"))
        // I, O, 0 and 1 are not in the supervisor's alphabet, and overlong input is refused whole.
        assertEquals("", normalizeTransferCode("ABCD-2341"))
        assertEquals("", normalizeTransferCode("ABCDO234"))
        assertEquals("", normalizeTransferCode("-".repeat(60) + "ABCD2345"))
    }

    @Test
    fun seatsShareTablesInPairs() {
        // Seats 1 and 2 share table 1, seat 3 begins table 2, and 0 means the student has not been
        // placed.
        assertEquals("Meja 1 · Kursi 2", examSeatLabel(2))
        assertEquals("Meja 2 · Kursi 3", examSeatLabel(3))
        assertEquals("Belum ditempatkan", examSeatLabel(0))
    }
}
