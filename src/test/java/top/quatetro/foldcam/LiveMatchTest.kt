/*
 * Drives the activity from a picked photo to live scoring: a saved shape is picked as the guide,
 * frames assigned to ShadowPreviewView.frame are then scored, and the tests poll activity.state
 * until the match flags, scores and hints settle. Each step waits on a condition before the next
 * one starts, so a frame is only set once the status reports the guide.
 */
package top.quatetro.foldcam

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveMatchTest : AppTest() {
    @Test
    fun subjectFrameIsScoredHintedAndDrawn() {
        val photo = shape(40, 60)
        pick(save(photo, "a"))
        waitFor("guide ready") { status.startsWith("구도 1개") }
        ShadowPreviewView.frame = photo
        // The very photo the guide was built from is fed back, so its score must clear 90.
        waitFor("matched") { activity.state.matched }
        assertTrue(activity.state.score > 90f)

        ShadowPreviewView.frame = shape(150, 250)
        waitFor("match lost") { !activity.state.matched }
        // The shifted shape must both drop the score below MainActivity.SUBJECT_MATCH and yield a
        // two-part direction hint.
        assertTrue(activity.state.score < MainActivity.SUBJECT_MATCH)
        assertEquals("오른쪽으로 아래로", activity.state.hint)

        // The guide's contour is drawn along the left side of the reference shape, not inside it
        // (once the shutter flash has faded).
        waitFor("flash faded") { SystemClock.uptimeMillis() - activity.state.flashAt > 400 }
        val overlay = activity.guideOverlay
        // Laying the overlay out at the bitmap's 300×400 gives it a size to draw at; a pixel value
        // of 0 means fully transparent.
        val b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
        overlay.layout(0, 0, 300, 400); overlay.draw(Canvas(b))
        // The window 34..46 is centred on 40, the first argument given to shape for the guide
        // photo, with 6 pixels of slack on each side.
        assertTrue((34..46).any { b.getPixel(it, 120) != 0 })
        assertEquals(0, b.getPixel(100, 120))
    }

    @Test
    fun sceneFrameScoresLandAndPersonAndHintsTheTurn() {
        activity.btn["scene"]!!.performClick()
        // Set before the pick so that the guide is built with a person in it, which later makes
        // the person score part of the match.
        activity.poseAccurate.landmarks = GuidesTest.body(400f, 420f)
        val photo = shape(60, 80, 140)
        pick(save(photo, "s"))
        waitFor("guide ready") { status.startsWith("구도 1개") }

        // The guide has a person: the scene alone does not match it.
        activity.poseAccurate.landmarks = emptyList()
        ShadowPreviewView.frame = photo
        waitFor("land matched") { activity.state.landMatched }
        assertTrue(activity.state.landScore > 90f)
        // With no landmarks the person score is exactly 0, and that alone keeps matched false even
        // though the land score is above 90.
        assertEquals(0f, activity.state.personScore)
        assertFalse(activity.state.matched)
        assertEquals("", activity.state.camHint)

        activity.poseAccurate.landmarks = GuidesTest.body(400f, 420f)
        waitFor("matched with the person") { activity.state.matched }

        // Only the first shape argument changes, from 60 to 90, and the person stays, so a turn
        // hint is expected rather than a lost match.
        ShadowPreviewView.frame = shape(90, 80, 140)
        waitFor("turn hint") { activity.state.camHint.isNotEmpty() }
        assertEquals("오른쪽으로", activity.state.camHint)
    }
}
