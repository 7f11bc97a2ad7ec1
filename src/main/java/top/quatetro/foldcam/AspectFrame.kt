/*
 * Measures its children into the largest box of the given width-to-height ratio that fits the
 * offered size, filling the full width unless that would be too tall.
 */
package top.quatetro.foldcam

import android.content.Context
import android.widget.FrameLayout

class AspectFrame(ctx: Context, private val ratio: Float = 0.75f) : FrameLayout(ctx) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        var tw = w
        var th = (w / ratio).toInt()
        // With ratio 0.75 and width 1080, the height becomes 1440; if only 1200 is offered, the
        // height becomes 1200 and the width 900. A height of 0 skips the limit.
        if (h > 0 && th > h) { th = h; tw = (h * ratio).toInt() }
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(th, MeasureSpec.EXACTLY),
        )
    }
}
