// Stands for Google Play services' InstanceID service behind Firebase Cloud Messaging: on a phone,
// Rpc.send hands a token request to Play services, which gets the push token from Google's servers.
// Here the request is answered at once, as the service answers, with a token for this installation.
package sch.smkwaskita.stubs

import android.os.Bundle
import com.google.android.gms.cloudmessaging.Rpc
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Rpc::class)
class ShadowCloudMessagingRpc {
    @Implementation
    fun send(request: Bundle): Task<Bundle> =
        Tasks.forResult(Bundle().apply { putString("registration_id", "stand-in-" + request.getString("appid")) })
}
