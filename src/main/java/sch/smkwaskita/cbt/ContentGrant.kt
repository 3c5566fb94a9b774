/*
 * Checks every field at construction: a decimal attempt id with no leading zero that fits unsigned
 * 64-bit, a 64-character lowercase hex writer and snapshot, and a positive epoch.
 */
package sch.smkwaskita.cbt

class ContentGrant(
    val attemptId: String,
    val writer: String,
    val epoch: String,
    val snapshot: String,
) {
    init {
        require(attemptId.matches(Regex("[1-9][0-9]{0,19}")))
        // A 20-digit id must not exceed the unsigned 64-bit maximum.
        require(attemptId.length < 20 || attemptId <= "18446744073709551615")
        require(writer.matches(Regex("[a-f0-9]{64}")))
        require(snapshot.matches(Regex("[a-f0-9]{64}")))
        val value = epoch.toIntOrNull()
        // The round-trip comparison rejects non-canonical forms, for example "07" parses to 7 but
        // fails, and values beyond Int range parse to null.
        require(value != null && value > 0 && value.toString() == epoch)
    }

    override fun toString(): String = "ContentGrant(redacted)"
}
