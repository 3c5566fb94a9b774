package sch.smkwaskita.cbt

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

/**
 * Takes an answer photo with the device's camera app and hands it on as JPEG bytes once the
 * student chooses to use it; until then it can be taken again.
 */
@Composable
fun AnswerCamera(onClose: () -> Unit, onCaptured: (ByteArray) -> Unit) {
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { taken ->
        if (taken != null) photo = taken
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.safeDrawingPadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val taken = photo
            if (taken != null) Image(taken.asImageBitmap(), "Foto jawaban", Modifier.fillMaxWidth().weight(1f))
            else Spacer(Modifier.weight(1f))
            if (taken != null) {
                Button({ onCaptured(AnswerPhotoCodec.encode(taken, 0)) }, Modifier.fillMaxWidth(), content = ComposableSingletonsAnswerCameraKt.gunakanFotoButtonLambda)
                OutlinedButton({ camera.launch(null) }, Modifier.fillMaxWidth(), content = ComposableSingletonsAnswerCameraKt.fotoUlangButtonLambda)
            } else {
                Button({ camera.launch(null) }, Modifier.fillMaxWidth(), content = ComposableSingletonsAnswerCameraKt.ambilFotoButtonLambda)
            }
            TextButton(onClose, Modifier.fillMaxWidth(), content = ComposableSingletonsAnswerCameraKt.kembaliKeSoalButtonLambda)
        }
    }
}
