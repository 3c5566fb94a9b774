/*
 * Stand-in for the phone's camera behind CameraX: Robolectric has no camera device, so CameraX starts
 * with no camera and binds none. A picture taken through the app's CameraController (takePicture with
 * an in-memory callback) is answered here, as the camera answers, with a JPEG image of the picture
 * that the run puts in `next`; with none, the capture fails as with a closed camera.
 */
package sch.smkwaskita.stubs

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.view.CameraController
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CameraController::class)
class CameraStandIn {
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val picture = next ?: return executor.execute {
            callback.onError(ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED, "no camera", null))
        }
        val jpeg = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        executor.execute { callback.onCaptureSuccess(JpegImage(jpeg, picture.width, picture.height)) }
    }

    companion object {
        /** What the camera sees at the next capture. */
        @JvmStatic var next: Bitmap? = null
    }
}

/** A JPEG capture as CameraX hands it over: one plane holding the whole file. */
private class JpegImage(jpeg: ByteArray, private val w: Int, private val h: Int) : ImageProxy {
    private val bytes = ByteBuffer.wrap(jpeg)
    private var crop = Rect(0, 0, w, h)
    private val plane = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = bytes
    }
    private val info = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = System.nanoTime()
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) { exifBuilder.setOrientationDegrees(0) }
    }
    override fun close() {}
    override fun getCropRect(): Rect = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
    override fun getFormat() = ImageFormat.JPEG
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image? = null
}
