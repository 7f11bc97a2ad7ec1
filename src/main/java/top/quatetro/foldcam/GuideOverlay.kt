package top.quatetro.foldcam

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

/** Draws the shown guide over the preview, with the score, the hint and the shutter flash. */
class GuideOverlay(ctx: Context, private val state: GuideState) : View(ctx) {
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 5f; strokeCap = Paint.Cap.ROUND }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 44f; setShadowLayer(4f, 0f, 0f, Color.BLACK) }
    private val flash = Paint()

    override fun onDraw(c: Canvas) {
        val s = state; val w = width.toFloat(); val h = height.toFloat()
        // Dark lines over a bright scene, light ones otherwise; green once matched.
        line.color = if (s.matched) MATCHED else if (s.bright) DARK else LIGHT
        s.ref?.segments?.let { g ->
            for (k in g.indices step 4) c.drawLine(g[k] * w, g[k + 1] * h, g[k + 2] * w, g[k + 3] * h, line)
        }
        s.scene?.let { sc ->
            val e = sc.edges; val cw = w / Scene.EW; val ch = h / Scene.EH
            for (k in 0 until e.px.size / 2) {
                val x = (e.px[k * 2] + 0.5f) * cw; val y = (e.px[k * 2 + 1] + 0.5f) * ch
                val tx = e.tangent[k * 2] * cw * 0.6f; val ty = e.tangent[k * 2 + 1] * ch * 0.6f
                c.drawLine(x - tx, y - ty, x + tx, y + ty, line)
            }
            val lm = sc.person?.lm ?: return@let
            for (b in Scene.BONES.indices step 2) {
                val p = lm[Scene.BONES[b]] ?: continue; val q = lm[Scene.BONES[b + 1]] ?: continue
                c.drawLine(p[0] * w, p[1] * h, q[0] * w, q[1] * h, line)
            }
        }
        if (s.hasGuide) c.drawText("${s.score.toInt()}점 " + if (s.scene != null) s.camHint else s.hint, 24f, h - 32f, text)
        val age = SystemClock.uptimeMillis() - s.flashAt
        if (s.flashAt > 0 && age < FLASH_MS) {
            flash.color = Color.argb((255 * (1 - age / FLASH_MS.toFloat())).toInt(), 255, 255, 255)
            c.drawRect(0f, 0f, w, h, flash)
            postInvalidateOnAnimation()
        }
    }

    private companion object {
        const val MATCHED = 0xFF4CD964.toInt()
        const val DARK = 0xCC202020.toInt()
        const val LIGHT = 0xCCFFFFFF.toInt()
        const val FLASH_MS = 400L
    }
}
