/*
 * Sends one demo account identity, compared trimmed and ignoring case, to the demo environment;
 * every other identity goes to the school environment.
 */
package sch.smkwaskita.environment

object ReviewerAccess {
    fun target(identity: String): SchoolEnvironment =
        if (identity.trim().equals("siswa.demo@example.invalid", ignoreCase = true)) {
            SchoolEnvironment.DEMO
        } else {
            SchoolEnvironment.SCHOOL
        }
}
