/*
 * Shows a live camera preview until a picture is taken, then shows the still picture with buttons
 * to use it, take it again or go back to the questions. One LifecycleCameraController is kept
 * across recompositions. It is bound to the lifecycle owner only when the camera permission is
 * granted, and it is unbound when the effect leaves. A successful capture fills the photo and
 * rotation state, and whether photo is null alone decides which view and which buttons appear. The
 * bytes given to onCaptured come from AnswerPhotoCodec.encode, applied to that bitmap and
 * rotation.
 */
package sch.smkwaskita.cbt

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Takes an answer photo with the phone's camera inside the exam window (CameraX: a preview and a
 * capture) and hands it on as JPEG bytes once the student chooses to use it; until then it can be
 * taken again. The camera permission is asked for before exam entry; without it no camera is bound.
 */
@Composable
fun AnswerCamera(onClose: () -> Unit, onCaptured: (ByteArray) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Only image capture is enabled among the optional use cases. The preview is not one of those
    // flags, and it still feeds the PreviewView below.
    val controller = remember { LifecycleCameraController(context).apply { setEnabledUseCases(CameraController.IMAGE_CAPTURE) } }
    // The effect is keyed on controller and owner, so a new owner first runs onDispose, which
    // unbinds the old binding, before binding again.
    DisposableEffect(controller, owner) {
        // Without the permission the controller stays unbound. Then no capture reaches
        // onCaptureSuccess, and the screen stays on the preview.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            controller.bindToLifecycle(owner)
        }
        onDispose { controller.unbind() }
    }
    // Null while the live preview shows. Setting it back to null is what the retake button does.
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // CameraX reports the picture's turn instead of applying it; the codec turns it upright.
    var rotation by remember { mutableIntStateOf(0) }
    val take = {
        controller.takePicture(ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageCapturedCallback() {
            // image.use closes the ImageProxy once the bitmap has been made, which frees the
            // capture buffer for the next picture.
            override fun onCaptureSuccess(image: ImageProxy) = image.use {
                // The same degrees both rotate the on-screen Image and go into the encoder, so
                // what the student checks matches what is encoded.
                rotation = it.imageInfo.rotationDegrees
                photo = it.toBitmap()
            }

            // A failed capture changes no state, so the preview and the take button stay.
            override fun onError(exception: ImageCaptureException) {}
        })
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.safeDrawingPadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The bitmap is read once into a local, so the null checks and uses below all see the
            // same capture in this composition.
            val taken = photo
            // Modifier.rotate turns only the drawing; the layout still measures the unrotated
            // bitmap.
            if (taken != null) Image(taken.asImageBitmap(), "Foto jawaban", Modifier.fillMaxWidth().weight(1f).rotate(rotation.toFloat()))
            else AndroidView({ PreviewView(it).apply { this.controller = controller } }, Modifier.fillMaxWidth().weight(1f))
            if (taken != null) {
                // Encoding runs inside the click handler on the main thread, using this capture's
                // bitmap and rotation.
                Button({ onCaptured(AnswerPhotoCodec.encode(taken, rotation)) }, Modifier.fillMaxWidth(), content = ComposableSingletonsAnswerCameraKt.gunakanFotoButtonLambda)
                OutlinedButton({ photo = null }, Modifier.fillMaxWidth(), content = ComposableSingletonsAnswerCameraKt.fotoUlangButtonLambda)
            } else {
                Button(take, Modifier.fillMaxWidth(), content = ComposableSingletonsAnswerCameraKt.ambilFotoButtonLambda)
            }
            // Going back is offered in both states; a photo that was taken is then not passed to
            // onCaptured.
            TextButton(onClose, Modifier.fillMaxWidth(), content = ComposableSingletonsAnswerCameraKt.kembaliKeSoalButtonLambda)
        }
    }
}
