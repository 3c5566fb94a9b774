package sch.smkwaskita.cbt

// Local (owner, exam) attempts that still need recovery, and whether any stored attempt could not be read.
data class UpdateRecovery(val exams: Set<Pair<String, String>> = emptySet(), val unreadable: Boolean = false) {
    /**
     * Unreadable attempts protect work even when no exams are listed.
     */
    val protectsWork get() = unreadable || exams.isNotEmpty()
    fun allows(owner: String, exam: String) = owner to exam in exams
}
