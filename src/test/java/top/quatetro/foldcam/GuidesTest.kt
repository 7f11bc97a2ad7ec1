package top.quatetro.foldcam

import android.graphics.PointF
import android.net.Uri
import com.google.mlkit.vision.pose.PoseLandmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class GuidesTest : AppTest() {
    @Test
    fun subjectGuidesSkipBlankPhotosAndSwitchWithNext() {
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

    companion object {
        /** Shoulders to ankles (landmarks 11 to 28) of a standing figure centred at (x, y) in a 480×640 image. */
        fun body(x: Float, y: Float) = (11..28).map { t ->
            val side = if (t % 2 == 1) -1 else 1
            PoseLandmark(t, PointF(x + side * 30f, y - 120f + (t - 11) / 2 * 30f), 0.9f)
        }
    }
}
