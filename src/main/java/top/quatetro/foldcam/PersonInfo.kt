package top.quatetro.foldcam

import android.graphics.RectF

/**
 * A body pose in normalized coordinates: lm holds the 33 landmarks (null where not confident), box
 * the body box; cx, cy and h are the box's centre and height.
 */
class PersonInfo(val lm: Array<FloatArray?>, val box: RectF) {
    val cx get() = box.centerX()
    val cy get() = box.centerY()
    val h get() = box.height()
}
