/*
 * Bridges a CameraX capture callback to a suspended coroutine. A successful capture resumes it
 * with the first plane's bytes and the rotation in degrees. An error resumes it by throwing the
 * capture exception.
 */
package top.quatetro.foldcam

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class CaptureCallback(
    private val cont: CancellableContinuation<Pair<ByteArray, Int>>
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        val buf = image.planes[0].buffer
        // The bytes are copied into a new array before the close below, so the buffer is not read
        // after the frame is released.
        val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
        val rot = image.imageInfo.rotationDegrees
        image.close()
        cont.resume(bytes to rot)
    }
    override fun onError(exception: ImageCaptureException) {
        cont.resumeWithException(exception)
    }
}
