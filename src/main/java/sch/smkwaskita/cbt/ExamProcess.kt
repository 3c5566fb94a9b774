package sch.smkwaskita.cbt

import java.util.UUID

// Random once per OS process, so it stays the same across Activity recreation.
internal object ExamProcess {
    /**
     * It is not stored, so a new process gets a new id.
     */
    val id: String = UUID.randomUUID().toString()
}
