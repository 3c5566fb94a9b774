// The Application of every Robolectric run (robolectric.properties `application=`): it installs the
// stand-ins for device hardware, so the app's own code runs unchanged. The app has no Application.
package sch.smkwaskita.stubs

import android.app.Application
import java.security.Security

class StubApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Replaced on every start so the provider's classes are those of the current sandbox.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStandIn())
    }
}
