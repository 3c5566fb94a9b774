// The Application of every Robolectric run (robolectric.properties `application=`): it installs the
// stand-ins for device hardware, so the app's own code runs unchanged. The app has no Application.
// Android starts the manifest's providers at process start, Robolectric does not, so
// FirebaseInitProvider is started here as Android would. It also registers the bare ComponentActivity
// that Compose tests host their content in (what ui-test-manifest's manifest adds in a Gradle build),
// and grants the manifest's install-time (normal) permission that Android grants at install.
// Robolectric runs every test in one JVM; a new Application stands for a new process here, so the
// process-wide caches (the view-model factory's Application, the sign-in coordinators) start empty.
package sch.smkwaskita.stubs

import android.Manifest
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sch.smkwaskita.cbt.auth.AuthCoordinator
import java.security.Security

class StubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Replaced on every start so the provider's classes are those of the current sandbox.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStandIn())
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        shadowOf(packageManager).addActivityIfNotPresent(ComponentName(this, ComponentActivity::class.java))
        shadowOf(this).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
        for ((owner, name) in listOf(AndroidViewModelFactory::class.java to "_instance", AuthCoordinator::class.java to "instances")) {
            val field = owner.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as? MutableMap<*, *>)?.clear() ?: field.set(null, null)
        }
    }
}
