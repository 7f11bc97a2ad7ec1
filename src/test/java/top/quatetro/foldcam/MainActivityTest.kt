package top.quatetro.foldcam

import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startsAndSaysTheCameraCannotBeOpened() {
        waitFor("camera setups tried") { status == "카메라를 열 수 없어요" }
        assertEquals(setOf("pick", "scene", "next"), activity.btn.keys)
    }
}
