package top.quatetro.foldcam

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.media.ExifInterface
import android.net.Uri
import com.google.mlkit.vision.pose.PoseLandmark
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GuidesTest : AppTest() {
    @Test
    fun subjectGuidesSkipBlankPhotosAndSwitchWithNext() {
        // A cancelled pick only re-enables the button.
        activity.btn["pick"]!!.performClick()
        assertFalse(activity.btn["pick"]!!.isEnabled)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.btn["pick"]!!.isEnabled)

        pick(save(shape(40, 60), "a"), save(shape(0, 0, blank = true), "blank"), save(shape(150, 250), "b"))
        waitFor("blank photo skipped") { status == "2번 사진에서 주요 물체를 못 찾았어요" }
        waitFor("guides ready") { status.startsWith("구도 2개 준비됨") }
        assertTrue(activity.btn["pick"]!!.isEnabled)
        assertEquals(2, activity.refs.size)
        assertSame(activity.refs[0].info, activity.state.ref)
        assertTrue(activity.refs[0].info!!.cx < activity.refs[1].info!!.cx)

        activity.btn["next"]!!.performClick()
        assertEquals(1, activity.refIndex)
        assertSame(activity.refs[1].info, activity.state.ref)
        activity.btn["next"]!!.performClick()
        assertEquals(0, activity.refIndex)

        // A pick with nothing usable (a blank photo, a missing file) keeps the earlier guides.
        pick(save(shape(0, 0, blank = true), "blank2"), Uri.parse("file:///nowhere/missing.png"))
        waitFor("missing photo fails") { status.startsWith("2번 실패") }
        waitFor("no usable guide") { status == "쓸 수 있는 구도가 없어요" }
        assertEquals(2, activity.refs.size)
        assertSame(activity.refs[0].info, activity.state.ref)
    }

    @Test
    fun sceneGuideKeepsThePersonThePoseDetectorFinds() {
        activity.btn["scene"]!!.performClick()
        activity.poseAccurate.landmarks = body(240f, 320f)
        pick(save(shape(40, 60), "scene"))
        waitFor("scene guide ready") { status.startsWith("구도 1개 준비됨 (사람 있는 구도 1)") }
        val scene = activity.refs[0].scene!!
        assertNull(activity.refs[0].info)
        assertNotNull(scene.person)
        assertTrue(scene.edges.px.isNotEmpty())
        assertSame(scene, activity.state.scene)
    }

    @Test
    fun photosAreDecodedUprightAndCroppedToThreeByFour() {
        // A landscape JPEG whose EXIF says it was taken turned 90° clockwise: the shape at its left
        // ends up at the top once upright.
        val b = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888)
        Canvas(b).apply { drawColor(Color.WHITE); drawRect(0f, 0f, 150f, 300f, Paint().apply { color = Color.BLACK }) }
        val f = File(activity.cacheDir, "turned.jpg")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val crop = activity.decodeRef(Uri.fromFile(f))
        assertEquals(300 to 400, crop.width to crop.height)
        assertTrue(Color.red(crop.getPixel(150, 20)) < 60)
        assertTrue(Color.red(crop.getPixel(150, 300)) > 200)
    }

    companion object {
        /** Shoulders to ankles (landmarks 11 to 28) of a standing figure centred at (x, y) in a 480×640 image. */
        fun body(x: Float, y: Float) = (11..28).map { t ->
            val side = if (t % 2 == 1) -1 else 1
            PoseLandmark(t, PointF(x + side * 30f, y - 120f + (t - 11) / 2 * 30f), 0.9f)
        }
    }
}
