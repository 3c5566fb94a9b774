// The Application of every Robolectric run (robolectric.properties `application=`): it installs the
// stand-ins for device hardware, so the app's own code runs unchanged. The app has no Application.
// Android starts the manifest's providers at process start, Robolectric does not, so
// FirebaseInitProvider is started here as Android would. It also registers the bare ComponentActivity
// that Compose tests host their content in (what ui-test-manifest's manifest adds in a Gradle build).
package sch.smkwaskita.stubs

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.Security

class StubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Replaced on every start so the provider's classes are those of the current sandbox.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStandIn())
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        shadowOf(packageManager).addActivityIfNotPresent(ComponentName(this, ComponentActivity::class.java))
    }
}
