/*
 * Checks the two ways the activity reports that it cannot shoot: no camera setup succeeds under
 * the test runner, and the camera permission is refused. The second test builds its own activity
 * after denying the permission. It feeds the denial back through onRequestPermissionsResult with
 * the request's own code. It then tears that activity down itself.
 */
package top.quatetro.foldcam

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun startsAndSaysTheCameraCannotBeOpened() {
        waitFor("camera setups tried") { status == "카메라를 열 수 없어요" }
        assertEquals(setOf("pick", "scene", "next"), activity.btn.keys)
    }

    @Test
    @Suppress("DEPRECATION") // the activity-result registry hears the answer through it
    fun aRefusedCameraPermissionIsSaid() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val refused = Robolectric.buildActivity(MainActivity::class.java).setup()
        val req = shadowOf(refused.get()).lastRequestedPermission
        refused.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("카메라 권한이 없어서 찍을 수 없어요", refused.get().statusView.text.toString())
        refused.pause().stop().destroy()
    }
}
