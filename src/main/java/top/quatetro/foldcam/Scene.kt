/*
 * Scores how closely a live camera frame matches a reference frame, for a person through ML Kit
 * pose landmarks and for the rest of the scene through edges. person turns a Pose into landmarks
 * normalized to 0..1 plus a box around them. edges shrinks a Bitmap to a 90x120 luminance grid,
 * blurs it, runs Sobel and non-maximum suppression, keeps the strongest cells and builds a chamfer
 * distance map. personScore, landScore and bestShift then compare a reference result with a live
 * one. Passing the person box to edges as exclude keeps body outlines out of the scene edges.
 */
package top.quatetro.foldcam

import android.graphics.Bitmap
import android.graphics.RectF
import com.google.mlkit.vision.pose.Pose
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 纯算法：
 *  - 人体：使用 ML Kit Pose Detection 的 33 个骨架关键点（按画面内置信度过滤）
 *  - 通用景物：网格化定向边缘 + 距离变换（容差匹配）
 */
object Scene {
    /**
     * Grid size in cells; every grid array holds EW*EH values indexed y*EW+x.
     */
    const val EW = 90
    const val EH = 120

    // 仅保留人体骨架连线（肩/肘/腕/臀/膝/踝）
    val BONES = intArrayOf(
        11, 12, 11, 13, 13, 15, 12, 14, 14, 16, // 上半身
        11, 23, 12, 24, 23, 24,                 // 躯干
        23, 25, 25, 27, 24, 26, 26, 28          // 下半身
    )

    // ---------------------------------------------------------------
    // 人体：在归一化坐标(0~1)下表示，跨设备分辨率无关
    // ---------------------------------------------------------------
    fun person(pose: Pose, w: Int, h: Int): PersonInfo? {
        // Slot i holds landmark type i; types not seen or below the likelihood cutoff stay null.
        val lm = arrayOfNulls<FloatArray>(33)
        // The box starts inverted (min at 1, max at 0) so the first kept point sets it; n counts
        // kept points.
        var x0 = 1f; var y0 = 1f; var x1 = 0f; var y1 = 0f; var n = 0
        for (p in pose.allPoseLandmarks) {
            if (p.inFrameLikelihood < 0.5f) continue
            val i = p.landmarkType
            if (i !in 0..32) continue
            // Division by the frame size gives frame-relative coordinates, so results from
            // different resolutions compare directly.
            val nx = p.position.x / w; val ny = p.position.y / h
            lm[i] = floatArrayOf(nx, ny)
            x0 = min(x0, nx); y0 = min(y0, ny); x1 = max(x1, nx); y1 = max(y1, ny); n++
        }
        // Fewer than six confident landmarks gives no person at all.
        if (n < 6) return null
        // Example: kept points spanning y 0.30..0.80 give a pad of 0.05, so the box top becomes
        // 0.25, clamped at 0.
        val headPad = (y1 - y0) * 0.10f // 为头部向上延伸 10%
        return PersonInfo(lm, RectF(x0, max(0f, y0 - headPad), x1, y1))
    }

    /** 姿态相似度：位置(相对)、尺寸相似、各关键点归一化位移误差 */
    fun personScore(ref: PersonInfo, live: PersonInfo?): Float {
        if (live == null) return 0f
        val dxy = hypot(live.cx - ref.cx, live.cy - ref.cy)
        // Log of the h ratio makes doubling and halving equal errors: ln 2 ≈ 0.69 exceeds the 0.60
        // tolerance, so that size factor is 0.
        val sErr = abs(ln(live.h / ref.h))
        var d = 0f; var n = 0
        for (i in 0..32) {
            val a = ref.lm[i] ?: continue
            val b = live.lm[i] ?: continue
            // 各自按自身中心与高度归一化后再比较
            val ax = (a[0] - ref.cx) / ref.h; val ay = (a[1] - ref.cy) / ref.h
            val bx = (b[0] - live.cx) / live.h; val by = (b[1] - live.cy) / live.h
            d += hypot(bx - ax, by - ay); n++
        }
        // With no landmark shared by both sides the error is 1, which with tolerance 0.80 forces
        // the score to 0.
        val meanErr = if (n == 0) 1f else d / n
        // Factors multiply, so any one reaching its tolerance zeroes the score; e.g. dxy 0.10
        // alone gives 100*(1-0.10/0.25) = 60.
        return 100f * scoreFactor(dxy, 0.25f) * scoreFactor(sErr, 0.60f) * scoreFactor(meanErr, 0.80f)
    }

    private fun scoreFactor(x: Float, tol: Float) = max(0f, 1f - x / tol)

    // ---------------------------------------------------------------
    // 景物：定向边缘
    // ---------------------------------------------------------------
    fun edges(bmp: Bitmap, exclude: RectF?): EdgeInfo {
        val w = bmp.width; val h = bmp.height
        val pix = IntArray(w * h); bmp.getPixels(pix, 0, w, 0, 0, w, h)
        // 1) 亮度网格化
        val g = FloatArray(EW * EH)
        for (gy in 0 until EH) {
            // Taking at least one row keeps cells non-empty when the bitmap is smaller than the
            // grid; with h=60, gy=0 spans row 0 only.
            val y0 = gy * h / EH; val y1 = max(y0 + 1, (gy + 1) * h / EH)
            for (gx in 0 until EW) {
                val x0 = gx * w / EW; val x1 = max(x0 + 1, (gx + 1) * w / EW)
                var sum = 0f
                for (y in y0 until y1) for (x in x0 until x1) {
                    val c = pix[y * w + x]
                    // Rec. 601 luma weights on the RGB bytes; alpha is ignored.
                    sum += 0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)
                }
                // Dividing by pixel count and 255 gives mean luminance in 0..1.
                g[gy * EW + gx] = sum / ((y1 - y0) * (x1 - x0) * 255f)
            }
        }
        val gb = blur(g)
        // 2) Sobel + 非极大值抑制（沿梯度方向局部最大）→ 保留强边缘中心线
        val mag = FloatArray(EW * EH); val gxA = FloatArray(EW * EH); val gyA = FloatArray(EW * EH)
        // The person box is widened by 0.05 on the sides and top and 0.03 at the bottom, in
        // normalized units.
        val inE = exclude?.let { RectF(it.left - 0.05f, it.top - 0.05f, it.right + 0.05f, it.bottom + 0.03f) }
        // Border cells are never computed, so their mag stays 0, which keeps the neighbour lookups
        // below in range.
        for (gy in 1 until EH - 1) for (gx in 1 until EW - 1) {
            if (inE != null && inE.contains((gx + 0.5f) / EW, (gy + 0.5f) / EH)) continue // 排除人身轮廓
            val gxv = sample(gb, gx + 1, gy - 1) + 2f * sample(gb, gx + 1, gy) + sample(gb, gx + 1, gy + 1) -
                    sample(gb, gx - 1, gy - 1) - 2f * sample(gb, gx - 1, gy) - sample(gb, gx - 1, gy + 1)
            val gyv = sample(gb, gx - 1, gy + 1) + 2f * sample(gb, gx, gy + 1) + sample(gb, gx + 1, gy + 1) -
                    sample(gb, gx - 1, gy - 1) - 2f * sample(gb, gx, gy - 1) - sample(gb, gx + 1, gy - 1)
            val i = gy * EW + gx; gxA[i] = gxv; gyA[i] = gyv
            mag[i] = sqrt(gxv * gxv + gyv * gyv)
        }
        // 非极大值抑制：只在边缘法向上比相邻两格都强时保留
        val keep = ArrayList<Int>()
        for (gy in 1 until EH - 1) for (gx in 1 until EW - 1) {
            val i = gy * EW + gx
            val m = mag[i]
            if (m < 0.15f) continue
            val ax = abs(gxA[i]); val ay = abs(gyA[i])
            // Picks the neighbour pair along the gradient: mostly horizontal compares left/right,
            // mostly vertical compares up/down, otherwise a diagonal chosen by sign.
            val (dx, dy) = when {
                ax > ay * 2.4f -> 1 to 0
                ay > ax * 2.4f -> 0 to 1
                gxA[i] * gyA[i] > 0f -> 1 to 1
                else -> 1 to -1
            }
            // Using >= keeps both cells of an equal pair instead of dropping both.
            if (m >= mag[i + dy * EW + dx] && m >= mag[i - dy * EW - dx]) keep.add(i)
        }
        // Strongest first, so the cap below keeps the 864 largest magnitudes.
        keep.sortByDescending { mag[it] }
        val top = keep.take(864) // 仅保留最强的 864 个边缘格
        val px = IntArray(top.size * 2); val tg = FloatArray(top.size * 2); val bin = BooleanArray(EW * EH)
        for ((k, i) in top.withIndex()) {
            px[k * 2] = i % EW; px[k * 2 + 1] = i / EW
            val m = max(mag[i], 1e-6f)
            // Unit tangent along the edge, the gradient rotated 90 degrees; the floor on m avoids
            // division by zero.
            tg[k * 2] = -gyA[i] / m; tg[k * 2 + 1] = gxA[i] / m
            bin[i] = true
        }
        // The distance map is built from the kept cells only, not every cell above the threshold.
        return EdgeInfo(px, tg, distanceTransform(bin))
    }

    private fun sample(b: FloatArray, x: Int, y: Int) = b[y.coerceIn(0, EH - 1) * EW + x.coerceIn(0, EW - 1)]

    private fun blur(a: FloatArray): FloatArray {
        val o = FloatArray(a.size)
        for (y in 0 until EH) for (x in 0 until EW) {
            var s = 0f; var c = 0
            for (dy in -1..1) for (dx in -1..1) {
                val nx = x + dx; val ny = y + dy
                if (nx in 0 until EW && ny in 0 until EH) { s += a[ny * EW + nx]; c++ }
            }
            // Edge cells average 6 values and corners 4, so c is never 0.
            o[y * EW + x] = s / c
        }
        return o
    }

    /** 两遍倒角距离变换（直邻 1，斜邻 1.414） */
    private fun distanceTransform(bin: BooleanArray): FloatArray {
        val INF = 1e6f; val d = FloatArray(EW * EH)
        for (i in d.indices) d[i] = if (bin[i]) 0f else INF
        // Forward pass uses left and upper neighbours, the backward pass right and lower ones;
        // both are needed for distances in every direction.
        for (y in 0 until EH) for (x in 0 until EW) {
            val i = y * EW + x; var v = d[i]
            if (x > 0) v = min(v, d[i - 1] + 1f)
            if (y > 0) { v = min(v, d[i - EW] + 1f); if (x > 0) v = min(v, d[i - EW - 1] + 1.414f); if (x < EW - 1) v = min(v, d[i - EW + 1] + 1.414f) }
            d[i] = v
        }
        for (y in EH - 1 downTo 0) for (x in EW - 1 downTo 0) {
            val i = y * EW + x; var v = d[i]
            if (x < EW - 1) v = min(v, d[i + 1] + 1f)
            if (y < EH - 1) { v = min(v, d[i + EW] + 1f); if (x < EW - 1) v = min(v, d[i + EW + 1] + 1.414f); if (x > 0) v = min(v, d[i + EW - 1] + 1.414f) }
            d[i] = v
        }
        return d
    }

    // ---------------------------------------------------------------
    // 容差感知覆盖 + 平移搜索（找让 ref 边缘落在 live 边缘附近的最佳位移）
    // ---------------------------------------------------------------
    private const val TOL = 3f // 容差距离（格）

    /** a 的边缘像素落在 b 边缘附近的加权覆盖率（TOL 格内线性衰减） */
    private fun cover(a: EdgeInfo, b: EdgeInfo, dx: Int, dy: Int): Float {
        var h = 0f; val n = a.px.size / 2
        if (n == 0) return 0f
        for (k in 0 until n) {
            val x = a.px[k * 2] + dx; val y = a.px[k * 2 + 1] + dy
            // Cells shifted off the grid add nothing but still count in n; e.g. dt 1.5 adds
            // 1-1.5/3 = 0.5.
            if (x in 0 until EW && y in 0 until EH) h += max(0f, 1f - b.dt[y * EW + x] / TOL)
        }
        return h / n
    }

    /** 景物分 = 双向覆盖率的平均 */
    fun landScore(ref: EdgeInfo, live: EdgeInfo): Float {
        if (ref.px.isEmpty() || live.px.isEmpty()) return 0f
        // Checking each side against the other penalizes edges present in only one frame.
        return 100f * (cover(ref, live, 0, 0) + cover(live, ref, 0, 0)) / 2f
    }

    /** 最佳平移（±12 格、步长 2 的网格搜索） */
    fun bestShift(ref: EdgeInfo, live: EdgeInfo): IntArray {
        // A shift must beat the best so far by 0.02, so near-equal shifts never replace zero; 168
        // shifts are tried, in cell units.
        var best = cover(ref, live, 0, 0); var bx = 0; var by = 0
        for (dy in -12..12 step 2) for (dx in -12..12 step 2) {
            if (dx == 0 && dy == 0) continue
            val v = cover(ref, live, dx, dy)
            if (v > best + 0.02f) { best = v; bx = dx; by = dy }
        }
        return intArrayOf(bx, by)
    }

    // ---------------------------------------------------------------
    // 预览亮调（边缘像素的平均亮度）
    // ---------------------------------------------------------------
    fun brightnessAlong(e: EdgeInfo, bmp: Bitmap): Float {
        val n = e.px.size / 2
        if (n == 0) return 0f
        var sum = 0f; var c = 0
        // Only every fourth edge cell is sampled.
        for (k in 0 until n step 4) { // 抽样加速
            // Cell centre mapped back to a bitmap pixel coordinate.
            val x = ((e.px[k * 2] + 0.5f) / EW * bmp.width).toInt().coerceIn(0, bmp.width - 1)
            val y = ((e.px[k * 2 + 1] + 0.5f) / EH * bmp.height).toInt().coerceIn(0, bmp.height - 1)
            val v = bmp.getPixel(x, y)
            sum += (0.299f * ((v shr 16) and 0xFF) + 0.587f * ((v shr 8) and 0xFF) + 0.114f * (v and 0xFF)) / 255f
            c++
        }
        return sum / c
    }
}
