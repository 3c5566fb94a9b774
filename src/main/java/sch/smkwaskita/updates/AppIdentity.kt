/*
 * Maps each of three known package names to its slug, prefix and display label. forPackage throws
 * IllegalStateException for any other package name.
 */
package sch.smkwaskita.updates

data class AppIdentity(
    val packageName: String,
    val slug: String,
    val prefix: String,
    val label: String,
) {
    companion object {
        fun forPackage(name: String): AppIdentity = when (name) {
            "sch.smkwaskita.siswa" -> AppIdentity(name, "siswa", "siswa", "Siswa Waskita")
            "sch.smkwaskita.kbm" -> AppIdentity(name, "guru", "kbm", "GTK Waskita")
            "sch.smkwaskita.cbt" -> AppIdentity(name, "cbt", "cbt", "CBT Waskita")
            else -> error("Unknown school application")
        }
    }
}
