/*
 * Defines the two environments the app can run against, each with its own portal origin, exam
 * origin and suffix. The choice is stored in private shared preferences under "mode". current
 * reads it, and switchAndRestart writes it and then relaunches MainActivity in a fresh task.
 * directory and fileName keep demo files apart from school files by using a subfolder and a
 * "demo-" prefix, while school files keep the root path and the plain name.
 */
package sch.smkwaskita.environment

import android.content.Context
import android.content.Intent
import java.io.File

enum class SchoolEnvironment(
    val portalOrigin: String,
    val examOrigin: String,
    val suffix: String,
) {
    SCHOOL("https://www.school.example", "https://e-learning.school.example", ""),
    DEMO("https://demo.school.example", "https://demo-cbt.school.example", ":demo");

    val isDemo: Boolean get() = this == DEMO
    /**
     * Demo files go in a "school-demo" subfolder that is created on first use. check throws
     * IllegalStateException if the folder is missing and cannot be made.
     */
    fun directory(root: File): File = if (isDemo) File(root, "school-demo").also {
        check(it.isDirectory || it.mkdirs())
    } else {
        root
    }

    fun fileName(name: String): String = if (isDemo) "demo-$name" else name

    companion object {
        /**
         * A missing value counts as "school". Any stored value other than "school" or "demo"
         * throws instead of falling back to a default.
         */
        fun current(context: Context): SchoolEnvironment = when (
            context.applicationContext.getSharedPreferences("school-environment", Context.MODE_PRIVATE)
                .getString("mode", "school")
        ) {
            "school" -> SCHOOL
            "demo" -> DEMO
            else -> throw IllegalStateException("Pilihan lingkungan aplikasi tidak valid.")
        }

        /**
         * Does nothing when the target is already active, so it never restarts needlessly.
         */
        fun switchAndRestart(context: Context, target: SchoolEnvironment) {
            if (current(context) == target) return
            val intent = Intent().setClassName(context.packageName, "${context.packageName}.MainActivity")
            // commit writes synchronously, and check throws if the write fails, so the new task
            // never starts with the old mode still stored.
            check(
                context.applicationContext.getSharedPreferences("school-environment", Context.MODE_PRIVATE)
                    .edit()
                    .putString("mode", if (target.isDemo) "demo" else "school")
                    .commit(),
            )
            // CLEAR_TASK removes the existing activities, so no screen built for the previous
            // environment survives the restart.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }
}
