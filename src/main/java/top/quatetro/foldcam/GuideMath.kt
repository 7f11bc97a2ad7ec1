/*
 * Turns a float mask into comparison features and compares them. analyze finds the value-weighted
 * centroid, the mean coverage and a 24×32 grid of block averages, which score compares. It also
 * traces a 60×80 grid into 0.5-level line segments in 0–1 coordinates, and brightnessAlong samples
 * a bitmap at those segments.
 */
package top.quatetro.foldcam

import android.graphics.Bitmap
import java.nio.FloatBuffer

object GuideMath {
    const val GW = 24
    const val GH = 32
    private const val CW = 60
    private const val CH = 80

    /** 由二值 mask(w×h) 提取比对特征。 */
    fun analyze(mask: FloatBuffer, w: Int, h: Int): MaskInfo {
        val m = FloatArray(w * h)
        // Rewinding makes every call read from the start of the buffer. At most w*h floats are
        // copied, so if the buffer is shorter, the remaining cells stay 0.
        mask.rewind(); mask.get(m, 0, minOf(m.size, mask.remaining()))
        var sum = 0f; var sx = 0f; var sy = 0f
        for (y in 0 until h) for (x in 0 until w) {
            val v = m[y * w + x]; sum += v; sx += x * v; sy += y * v
        }
        return MaskInfo(
            grid = downsample(m, w, h, GW, GH),
            cx = if (sum > 0) (sx / sum + 0.5f) / w else 0.5f,
            cy = if (sum > 0) (sy / sum + 0.5f) / h else 0.5f,
            area = sum / (w * h),
            segments = contour(downsample(m, w, h, CW, CH), CW, CH),
        )
    }

    private fun downsample(m: FloatArray, w: Int, h: Int, gw: Int, gh: Int): FloatArray {
        val out = FloatArray(gw * gh)
        for (gy in 0 until gh) {
            // Block edges come from integer division: for h=64 and gh=32, rows 2gy and 2gy+1 are
            // used. The maxOf keeps at least one row even when the grid is taller than the mask.
            val y0 = gy * h / gh; val y1 = maxOf(y0 + 1, (gy + 1) * h / gh)
            for (gx in 0 until gw) {
                val x0 = gx * w / gw; val x1 = maxOf(x0 + 1, (gx + 1) * w / gw)
                var s = 0f
                for (y in y0 until y1) for (x in x0 until x1) s += m[y * w + x]
                out[gy * gw + gx] = s / ((y1 - y0) * (x1 - x0))
            }
        }
        return out
    }

    /** marching squares 提取 0.5 等值线，返回归一化线段 [x1,y1,x2,y2, ...]。 */
    private fun contour(v: FloatArray, w: Int, h: Int, t: Float = 0.5f): FloatArray {
        val out = ArrayList<Float>()
        for (j in 0 until h - 1) for (i in 0 until w - 1) {
            val a = v[j * w + i]; val b = v[j * w + i + 1]
            val c = v[(j + 1) * w + i + 1]; val d = v[(j + 1) * w + i]
            // The corner bits are: top-left 8, top-right 4, bottom-right 2, bottom-left 1. A
            // result of 0 or 15 means no edge crosses the cell.
            val idx = (if (a > t) 8 else 0) or (if (b > t) 4 else 0) or (if (c > t) 2 else 0) or (if (d > t) 1 else 0)
            if (idx == 0 || idx == 15) continue
            val top = pt(w, h, i + lerp(t, a, b), j.toFloat())
            val right = pt(w, h, i + 1f, j + lerp(t, b, c))
            val bottom = pt(w, h, i + lerp(t, d, c), j + 1f)
            val left = pt(w, h, i.toFloat(), j + lerp(t, a, d))
            when (idx) {
                1, 14 -> addSegment(out, left, bottom)
                2, 13 -> addSegment(out, bottom, right)
                3, 12 -> addSegment(out, left, right)
                4, 11 -> addSegment(out, top, right)
                6, 9 -> addSegment(out, top, bottom)
                7, 8 -> addSegment(out, left, top)
                // In the saddle cases 5 and 10, two fixed segments are emitted without looking at
                // the cell centre.
                5 -> { addSegment(out, top, right); addSegment(out, left, bottom) }
                10 -> { addSegment(out, left, top); addSegment(out, bottom, right) }
            }
        }
        return out.toFloatArray()
    }

    /**
     * The +0.5 is offset by whole grid cells, which puts the corners at the block centres, scaled
     * to 0–1.
     */
    private fun pt(w: Int, h: Int, x: Float, y: Float) =
        floatArrayOf((0.5f + x) / w, (0.5f + y) / h)

    private fun lerp(t: Float, a: Float, b: Float) =
        if (b == a) 0.5f else ((t - a) / (b - a)).coerceIn(0f, 1f)

    private fun addSegment(out: ArrayList<Float>, p: FloatArray, q: FloatArray) {
        out.add(p[0]); out.add(p[1]); out.add(q[0]); out.add(q[1])
    }

    fun score(ref: MaskInfo, live: MaskInfo): Float {
        var mn = 0f; var mx = 0f
        for (k in ref.grid.indices) {
            val a = ref.grid[k]; val b = live.grid[k]
            mn += minOf(a, b); mx += maxOf(a, b)
        }
        // The score is the sum of minima over the sum of maxima, times 100. Identical grids give
        // 100 and grids that share nothing give 0. A near-empty union returns 0. live.grid must be
        // at least as long as ref.grid.
        return if (mx < 0.5f) 0f else 100f * mn / mx
    }

    /** 取参照轮廓处画面的平均亮度。 */
    fun brightnessAlong(ref: MaskInfo, bmp: Bitmap): Float {
        val s = ref.segments
        if (s.isEmpty()) return 0f
        var sum = 0f; var n = 0
        var k = 0
        // 每 16 个浮点（4 条线段）取一个端点采样
        while (k < s.size) {
            // The coerceIn keeps a coordinate of 1.0 inside the bitmap.
            val x = (s[k] * bmp.width).toInt().coerceIn(0, bmp.width - 1)
            val y = (s[k + 1] * bmp.height).toInt().coerceIn(0, bmp.height - 1)
            val c = bmp.getPixel(x, y)
            // Red, green and blue are taken from the ARGB pixel and weighted 0.299, 0.587 and
            // 0.114 to give a brightness from 0 to 1.
            val lum = (0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)) / 255f
            sum += lum; n++; k += 16
        }
        return if (n == 0) 0f else sum / n
    }
}
