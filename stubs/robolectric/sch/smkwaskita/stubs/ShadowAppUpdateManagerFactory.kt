/*
 * Stand-in for Google Play's in-app update service, which does not exist under Robolectric: the
 * factory hands out the Play library's own FakeAppUpdateManager, which reports no update available
 * from Play. What is required then comes from the school's policy feed (the stub server).
 */
package sch.smkwaskita.stubs

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context)
    }
}
