package top.quatetro.foldcam

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CaptureTest : AppTest() {
    @Test
    fun aMatchSavesOneJpegToTheGalleryUntilTheMatchIsLostAndFoundAgain() {
        val resolver = shadowOf(activity.contentResolver)
        resolver.setNextDatabaseIdForInserts(0) // the first insert answers .../1
        val jpeg = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg)
        val photo = shape(40, 60)
        pick(save(photo, "a"))
        waitFor("guide ready") { status.startsWith("구도 1개") }

        ShadowPreviewView.frame = photo
        waitFor("saved") { status.startsWith("저장했어요: foldcam_") }
        val values = resolver.insertStatements.single().contentValues
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures/foldcam", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
        assertEquals(300 to 400, saved.width to saved.height)

        // Still matched: no second shot. Lost and found again: one more.
        val ticks = activity.state.flashAt
        waitFor("several more ticks") { android.os.SystemClock.uptimeMillis() > ticks + 1000 }
        assertEquals(1, resolver.insertStatements.size)
        ShadowPreviewView.frame = shape(150, 250)
        waitFor("match lost") { !activity.state.matched }
        ShadowPreviewView.frame = photo
        waitFor("second shot") { resolver.insertStatements.size == 2 && !activity.state.capturing }
    }

    @Test
    fun captureCallbackHandsOnPlaneZeroAndRotationOrTheError() {
        var closed = false
        val bytes = byteArrayOf(1, 2, 3, 4)
        val plane = fake<ImageProxy.PlaneProxy>("getBuffer" to { ByteBuffer.wrap(bytes) })
        val info = fake<ImageInfo>("getRotationDegrees" to { 90 })
        val image = fake<ImageProxy>("getPlanes" to { arrayOf(plane) }, "getImageInfo" to { info }, "close" to { closed = true; null })
        val (got, rot) = runBlocking { suspendCancellableCoroutine { CaptureCallback(it).onCaptureSuccess(image) } }
        assertArrayEquals(bytes, got)
        assertEquals(90, rot)
        assertTrue(closed)

        val error = ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "lens blocked", null)
        val thrown = assertThrows(ImageCaptureException::class.java) {
            runBlocking { suspendCancellableCoroutine<Pair<ByteArray, Int>> { CaptureCallback(it).onError(error) } }
        }
        assertEquals("lens blocked", thrown.message)
    }

    private inline fun <reified T> fake(vararg answers: Pair<String, () -> Any?>): T {
        val map = answers.toMap()
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> map.getValue(m.name)() } as T
    }
}
