/*
 * Checks, under Robolectric, how the app chooses between the school and demo environments: the
 * reviewer address check sends only one address to demo, the mode saved in the school-environment
 * preferences decides SchoolEnvironment.current, and the app name resolves through R.
 */
package sch.smkwaskita.environment

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sch.smkwaskita.cbt.R

@RunWith(RobolectricTestRunner::class)
class EnvironmentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun onlyTheReviewerAddressGoesToDemo() {
        // Spaces around the address and capital letters still match, so the address is expected to
        // be compared trimmed and case-insensitively.
        assertEquals(SchoolEnvironment.DEMO, ReviewerAccess.target("  Siswa.Demo@Example.Invalid "))
        // A domain that only begins like the reviewer's must stay with the school.
        assertEquals(SchoolEnvironment.SCHOOL, ReviewerAccess.target("siswa.demo@example.invalid.id"))
    }

    @Test
    fun storedModeChoosesTheEnvironment() {
        val preferences = context.getSharedPreferences("school-environment", Context.MODE_PRIVATE)
        // With no saved mode, the school environment is the default.
        assertEquals(SchoolEnvironment.SCHOOL, SchoolEnvironment.current(context))
        preferences.edit().putString("mode", "demo").commit()
        assertEquals(SchoolEnvironment.DEMO, SchoolEnvironment.current(context))
        preferences.edit().putString("mode", "staging").commit()
        // An unknown mode is expected to throw rather than fall back to the school.
        assertThrows(IllegalStateException::class.java) { SchoolEnvironment.current(context) }
    }

    @Test
    fun appResourcesResolveThroughTheHandWrittenIds() {
        assertEquals("CBT Waskita", context.getString(R.string.app_name))
    }
}
