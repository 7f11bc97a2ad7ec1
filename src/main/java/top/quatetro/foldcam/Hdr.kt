/*
 * Produces one tone-mapped, opaque ARGB_8888 bitmap, either from a single image with a gain map or
 * from a list of differently exposed frames. Both paths score exposures on a grid one eighth of
 * full size, then blur those scores and normalise them to sum to one per cell. They then upsample
 * the weights bilinearly one row at a time and blend pixel values at full resolution. The gain-map
 * path rebuilds linear light per channel and derives three synthetic exposures from it. The
 * bracket path first finds an integer shift per frame by median-threshold matching over 1/8, 1/4
 * and 1/2 scale images, then applies that shift when reading pixels. The sRGB tables are built
 * once and only read afterwards.
 */
package top.quatetro.foldcam

import android.graphics.Bitmap
import android.os.Build
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.pow

// On-device HDR:
//  - toneMapUltraHdr: the Android Ultra HDR gain map is used to reconstruct linear light,
//    which is then tone-mapped with exposure fusion (Mertens).
//  - fuseBracket: burst captured at different exposures → coarse-to-fine
//    MTB alignment + per-pixel well-exposedness fusion.
object Hdr {
    /**
     * Grid factor for the weight maps: toneMapUltraHdr samples one pixel per 8×8 cell, and
     * fuseBracket divides full-resolution shifts by it to move on that grid.
     */
    private const val F = 8            // weight map on L/8

    // sRGB transfer: LUT decode + finely sampled encode LUT.
    private const val ENC_N = 8192
    /**
     * Decodes each 8-bit sRGB code to linear light in 0..1; for example, code 128 gives about
     * 0.216.
     */
    private val toLin = FloatArray(256) { i ->
        val c = i / 255f
        if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).pow(2.4f)
    }
    /**
     * Holds ENC_N+1 entries so that index ENC_N covers linear 1.0 exactly; each entry is rounded
     * to the nearest 8-bit code.
     */
    private val toSrgb = IntArray(ENC_N + 1) { i ->
        val l = i.toFloat() / ENC_N
        val s = if (l <= 0.0031308f) 12.92f * l else 1.055f * l.pow(1f / 2.4f) - 0.055f
        (s * 255f + 0.5f).toInt().coerceIn(0, 255)
    }
    /**
     * Clamps to 0..1 and truncates to the table entry below; for example, 0.216 uses index 1769
     * and yields code 128.
     */
    private fun enc(l: Float) = if (l >= 1f) 255 else if (l <= 0f) 0 else toSrgb[(l * ENC_N).toInt()]
    /**
     * Gaussian around mid-grey: 1 at 0.5, about 0.46 at 0.25 or 0.75, and about 0.044 at 0 or 1.
     * The 1e-4 floor keeps every weight positive, so the per-pixel sum in weights is never zero.
     */
    private fun wellExposed(v: Float): Float {
        val d = v - 0.5f; return exp(-d * d / 0.08f) + 1e-4f
    }
    /**
     * Runs an in-place separable running-sum box filter, horizontal into tmp and then vertical
     * back into m; three passes approximate a Gaussian. Near borders c counts only in-range
     * samples, so edges are averaged over fewer values instead of being zero-padded.
     */
    private fun boxBlur(m: FloatArray, w: Int, h: Int, r: Int, passes: Int = 3) {
        val tmp = FloatArray(m.size)
        repeat(passes) {
            for (y in 0 until h) {
                var s = 0f; var c = 0
                for (x in -r..r) { if (x in 0 until w) { s += m[y * w + x]; c++ } }
                for (x in 0 until w) {
                    tmp[y * w + x] = s / c
                    // After writing x the window slides: it drops column x-r and adds column
                    // x+r+1, when each is inside the row.
                    val out = x - r; val inn = x + r + 1
                    if (out >= 0) { s -= m[y * w + out]; c-- }
                    if (inn < w) { s += m[y * w + inn]; c++ }
                }
            }
            for (x in 0 until w) {
                var s = 0f; var c = 0
                for (y in -r..r) { if (y in 0 until h) { s += tmp[y * w + x]; c++ } }
                for (y in 0 until h) {
                    m[y * w + x] = s / c
                    val out = y - r; val inn = y + r + 1
                    if (out >= 0) { s -= tmp[out * w + x]; c-- }
                    if (inn < h) { s += tmp[inn * w + x]; c++ }
                }
            }
        }
    }
    // Blur the Mertens weights, then normalise them to sum 1 per pixel.
    private fun weights(w: Array<FloatArray>, lw: Int, lh: Int): Array<FloatArray> {
        // The blur radius grows with grid width but is at least 2; for example, lw = 500 gives
        // radius 8.
        for (g in w) boxBlur(g, lw, lh, max(2, lw / 60))
        // Because every weight is positive and the weights sum to 1, any blend of 0..255 values
        // stays within 0..255.
        for (i in 0 until lw * lh) {
            var sum = 0f
            for (g in w) sum += g[i]
            for (g in w) g[i] /= sum
        }
        return w
    }

    /**
     * Rec.601 luma of a packed ARGB pixel, scaled to 0..1; the alpha byte is ignored.
     */
    private fun lum8(p: Int) = (0.299f * ((p shr 16) and 0xFF) + 0.587f * ((p shr 8) and 0xFF)
            + 0.114f * (p and 0xFF)) / 255f

    // Bilinear sampling of a small map at full-res coords, one row at a time.
    private class Upsampler(val mw: Int, val mh: Int, val W: Int, val H: Int) {
        /**
         * Precomputes for each output column the two neighbouring map columns and the fraction,
         * using pixel-centre alignment. For example, with mw = 2 and W = 8, x = 3 gives fx =
         * 0.375, so x0 = 0, x1 = 1 and tx = 0.375.
         */
        val x0 = IntArray(W); val x1 = IntArray(W); val tx = FloatArray(W)
        init {
            for (x in 0 until W) {
                // Clamping keeps edge columns at the edge value instead of extrapolating; x1 is
                // also clamped at the last column.
                val fx = ((x + 0.5f) * mw / W - 0.5f).coerceIn(0f, mw - 1f)
                x0[x] = fx.toInt(); x1[x] = minOf(x0[x] + 1, mw - 1); tx[x] = fx - x0[x]
            }
        }
        fun row(m: FloatArray, y: Int, out: FloatArray) {
            val fy = ((y + 0.5f) * mh / H - 0.5f).coerceIn(0f, mh - 1f)
            val y0 = fy.toInt(); val y1 = minOf(y0 + 1, mh - 1); val ty = fy - y0
            val r0 = y0 * mw; val r1 = y1 * mw
            for (x in 0 until W) {
                val a = m[r0 + x0[x]] + (m[r0 + x1[x]] - m[r0 + x0[x]]) * tx[x]
                val b = m[r1 + x0[x]] + (m[r1 + x1[x]] - m[r1 + x0[x]]) * tx[x]
                out[x] = a + (b - a) * ty
            }
        }
    }

    // Gain-map HDR: reconstruct linear from SDR base + gain map (per channel
    // for multi-channel maps), then exposure fusion at three exposures.
    fun toneMapUltraHdr(base: Bitmap): Bitmap {
        val W = base.width; val H = base.height
        // The gain-map API exists only from API 34; without it the boost stays 1, the epsilons
        // stay 0, and headroom 1 gives exposures 1.6, 1 and 0.5.
        val gm = if (Build.VERSION.SDK_INT >= 34) base.gainmap else null
        // Gain map at its native size.
        var gw = 1; var gh = 1
        // One-element arrays act as a constant gain; the sampling loop indexes element 0 when the
        // size is 1.
        var boost = Array(3) { FloatArray(1) { 1f } }
        val epsS = FloatArray(3); val epsH = FloatArray(3)
        var headroom = 1f
        if (gm != null && Build.VERSION.SDK_INT >= 34) {
            val g = gm.gainmapContents
            gw = g.width; gh = g.height
            val px = IntArray(gw * gh); g.getPixels(px, 0, gw, 0, 0, gw, gh)
            // For ALPHA_8 maps the single value is read from the top byte, so all three channels
            // use the same code.
            val mono = g.config == Bitmap.Config.ALPHA_8
            val rmin = gm.ratioMin; val rmax = gm.ratioMax
            val gamma = gm.gamma; gm.epsilonSdr.copyInto(epsS); gm.epsilonHdr.copyInto(epsH)
            // Decodes the gain code with inverse gamma, then interpolates log2 gain between
            // log2(ratioMin) and log2(ratioMax). For example, with rmin 1, rmax 4 and gamma 1,
            // code 255 gives gain 4 and code 0 gives gain 1. The 1e-3 floors avoid log2(0) and
            // division by zero.
            boost = Array(3) { ch ->
                val lo = log2(rmin[ch].coerceAtLeast(1e-3f))
                val hi = log2(rmax[ch].coerceAtLeast(1e-3f))
                val iG = 1f / gamma[ch].coerceAtLeast(1e-3f)
                FloatArray(gw * gh) { i ->
                    val c = if (mono) px[i].ushr(24) else (px[i] shr (16 - 8 * ch)) and 0xFF
                    val cn = (c / 255f).pow(iG)
                    2f.pow((1 - cn) * lo + cn * hi)
                }
            }
            headroom = maxOf(rmax[0], rmax[1], rmax[2])
        }
        // The stop shift lies in 1..3; for example, headroom 4 gives h = 2, so the third exposure
        // scales by 0.25.
        val h = log2(headroom.coerceAtLeast(2f)).coerceIn(1f, 3f)
        // Three exposures: lifted shadows, neutral, and one scaled down by the headroom.
        val s = floatArrayOf(1.6f, 1f, 2f.pow(-h))

        // Weights are sampled from the reconstructed linear image on an L/8 grid.
        val gUp = Upsampler(gw, gh, W, H)
        val lw = maxOf(1, W / F); val lh = maxOf(1, H / F)
        val w = Array(3) { FloatArray(lw * lh) }
        val row = IntArray(W)
        for (ly in 0 until lh) {
            // Takes the centre pixel of each 8×8 cell, clamped to the image; here the gain map
            // uses nearest-neighbour lookup, while the full pass interpolates it bilinearly.
            val y = minOf(H - 1, ly * F + F / 2)
            base.getPixels(row, 0, W, 0, y, W, 1)
            val gy = minOf(gh - 1, y * gh / H)
            for (lx in 0 until lw) {
                val x = minOf(W - 1, lx * F + F / 2)
                val gi = gy * gw + minOf(gw - 1, x * gw / W)
                val p = row[x]
                // Linear reconstruction per channel is (SDR linear + epsilonSdr) × gain −
                // epsilonHdr.
                val r = ((toLin[(p shr 16) and 0xFF] + epsS[0]) * boost[0][if (boost[0].size == 1) 0 else gi]) - epsH[0]
                val gg = ((toLin[(p shr 8) and 0xFF] + epsS[1]) * boost[1][if (boost[1].size == 1) 0 else gi]) - epsH[1]
                val b = ((toLin[p and 0xFF] + epsS[2]) * boost[2][if (boost[2].size == 1) 0 else gi]) - epsH[2]
                // Each exposure is scored by how close its encoded luminance is to mid-grey. For
                // example, Y = 0.05 encodes to about 0.31 at ×1.6 (weight 0.65) but 0.25 at ×1
                // (weight 0.45), favouring the lifted exposure in shadows.
                val Y = 0.2126f * r + 0.7152f * gg + 0.0722f * b
                for (k in 0..2) w[k][ly * lw + lx] = wellExposed(enc(Y * s[k]) / 255f)
            }
        }
        // Normalises w in place; the returned array is the same object.
        weights(w, lw, lh)
        // Full-res final pass per row (bilinear weights + gain map).
        val out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val wUp = Upsampler(lw, lh, W, H)
        val wr = Array(3) { FloatArray(W) }
        val br = Array(3) { FloatArray(W) { 1f } }
        val o = IntArray(W)
        for (y in 0 until H) {
            base.getPixels(row, 0, W, 0, y, W, 1)
            for (k in 0..2) wUp.row(w[k], y, wr[k])
            // Without a gain map, br keeps the ones it was filled with at allocation.
            if (gm != null) for (ch in 0..2) gUp.row(boost[ch], y, br[ch])
            for (x in 0 until W) {
                val p = row[x]
                val r = ((toLin[(p shr 16) and 0xFF] + epsS[0]) * br[0][x]) - epsH[0]
                val gg = ((toLin[(p shr 8) and 0xFF] + epsS[1]) * br[1][x]) - epsH[1]
                val b = ((toLin[p and 0xFF] + epsS[2]) * br[2][x]) - epsH[2]
                var R = 0f; var G = 0f; var B = 0f
                // Blends the sRGB-encoded value of each exposure by its weight; toInt then
                // truncates the result.
                for (k in 0..2) {
                    val ww = wr[k][x]; val k2 = s[k]
                    R += enc(r * k2) * ww; G += enc(gg * k2) * ww; B += enc(b * k2) * ww
                }
                o[x] = (0xFF shl 24) or (R.toInt().coerceIn(0, 255) shl 16) or
                        (G.toInt().coerceIn(0, 255) shl 8) or B.toInt().coerceIn(0, 255)
            }
            out.setPixels(o, 0, W, 0, y, W, 1)
        }
        return out
    }

    // --- MTB alignment ---
    private fun gray(b: Bitmap, f: Int): FloatArray {
        val W = b.width; val H = b.height; val w = W / f; val h = H / f
        val out = FloatArray(w * h); val row = IntArray(W)
        for (y in 0 until h * f) {
            b.getPixels(row, 0, W, 0, y, W, 1); val off = (y / f) * w
            for (x in 0 until w * f) out[off + x / f] += lum8(row[x])
        }
        val n = (f * f).toFloat(); for (i in out.indices) out[i] /= n
        return out
    }

    /**
     * Halves each dimension by 2×2 averaging; an odd last row or column is dropped.
     */
    private fun down2(a: FloatArray, w: Int, h: Int): FloatArray {
        val w2 = w / 2; val h2 = h / 2; val out = FloatArray(w2 * h2)
        for (i in out.indices) {
            val x = (i % w2) * 2; val y = (i / w2) * 2
            out[i] = (a[y * w + x] + a[y * w + x + 1] + a[(y + 1) * w + x] + a[(y + 1) * w + x + 1]) / 4f
        }
        return out
    }

    /**
     * Approximates the median with a 256-bin histogram, returning the first bin at which the
     * cumulative count reaches half the size.
     */
    private fun median(a: FloatArray): Float {
        val hist = IntArray(256)
        for (v in a) hist[(v * 255).toInt().coerceIn(0, 255)]++
        var c = 0
        for (i in 0..255) { c += hist[i]; if (c >= a.size / 2) return i / 255f }
        return 0.5f
    }

    // Exhaustiv im ±r-Fenster: (dx,dy) die b gegen a am besten MTB-matcht.
    private fun mtb(a: FloatArray, b: FloatArray, w: Int, h: Int, cx: Int, cy: Int, r: Int): IntArray {
        // Counts pixels where one image lies above its median and the other below; pixels within
        // 4/255 of their own median are skipped as noise.
        val ma = median(a); val mb = median(b)
        val ex = 4f / 255f
        var best = Long.MAX_VALUE; var bx = cx; var by = cy
        // The margin m exceeds |cy|+r, so y+dy and x+dx stay inside the image for every tested
        // offset.
        val m = r + maxOf(abs(cx), abs(cy)) + 1
        for (dy in cy - r..cy + r) for (dx in cx - r..cx + r) {
            var err = 0L
            for (y in m until h - m) {
                val ra = y * w; val rb = (y + dy) * w + dx
                for (x in m until w - m) {
                    val va = a[ra + x]; val vb = b[rb + x]
                    if (abs(va - ma) < ex || abs(vb - mb) < ex) continue
                    if ((va > ma) != (vb > mb)) err++
                }
            }
            // A strict comparison keeps the first offset on ties, scanning dy and then dx from
            // most negative.
            if (err < best) { best = err; bx = dx; by = dy }
        }
        return intArrayOf(bx, by)
    }

    // Bracket fusion (one ev value per frame), frames aligned to the first one.
    fun fuseBracket(frames: List<Bitmap>, ev: FloatArray): Bitmap {
        // Frame 0's size is used for reading every frame, so all frames must share it.
        val W = frames[0].width; val H = frames[0].height; val n = frames.size
        val g2 = frames.map { gray(it, 2) }
        val w2 = W / 2; val h2 = H / 2
        val g4 = g2.map { down2(it, w2, h2) }
        val w4 = w2 / 2; val h4 = h2 / 2
        val g8 = g4.map { down2(it, w4, h4) }
        val w8 = w4 / 2; val h8 = h4 / 2
        // Coarse-to-fine: über g8 (groß Suchfenster), dann g4, dann g2
        val shift = Array(n) { intArrayOf(0, 0) }
        for (k in 1 until n) {
            // Searches ±6 at 1/8 scale, then doubles and refines by ±1 at each finer level. For
            // example, 3 becomes 6, refined to 7, then 14 at half scale, which is 28 pixels at
            // full resolution.
            var s = mtb(g8[0], g8[k], w8, h8, 0, 0, 6)
            s = mtb(g4[0], g4[k], w4, h4, s[0] * 2, s[1] * 2, 1)
            s = mtb(g2[0], g2[k], w2, h2, s[0] * 2, s[1] * 2, 1)
            shift[k][0] = s[0] * 2; shift[k][1] = s[1] * 2   // zurück in W/H-Koordinaten
        }
        // Weight maps at L/8; frames whose exposure-corrected level deviates from frame 0 are suppressed
        val lw = w8; val lh = h8
        val w = Array(n) { FloatArray(lw * lh) }
        for (ly in 0 until lh) for (lx in 0 until lw) {
            val i = ly * lw + lx; val u = g8[0][i]
            val l0 = toLin[(u * 255).toInt().coerceIn(0, 255)]
            for (k in 0 until n) {
                // Integer division moves the full-resolution shift onto the grid; for example, 28
                // becomes 3 cells.
                val sx = (lx + shift[k][0] / F).coerceIn(0, lw - 1)
                val sy = (ly + shift[k][1] / F).coerceIn(0, lh - 1)
                val vk = g8[k][sy * lw + sx]; var wk = wellExposed(vk)
                // For mid-range values, frame k's linear level divided by 2^(ev[k]-ev[0]) is
                // compared with frame 0's; a log ratio above 0.45 (about 1.57×) drops the weight
                // to the floor. For example, 0.4 at +1 EV against 0.1 gives ln 2 ≈ 0.69, so it is
                // suppressed. Frame 0 is never suppressed.
                if (k > 0 && u in 0.06f..0.92f && vk in 0.03f..0.97f &&
                    abs(ln(maxOf(toLin[(vk * 255).toInt().coerceIn(0, 255)] / 2f.pow(ev[k] - ev[0]), 1e-4f)
                            / l0.coerceAtLeast(1e-4f))) > 0.45f) wk = 1e-4f
                w[k][i] = wk
            }
        }
        weights(w, lw, lh)
        val out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val wUp = Upsampler(lw, lh, W, H)
        val wr = Array(n) { FloatArray(W) }
        val rows = Array(n) { IntArray(W) }
        val o = IntArray(W)
        for (y in 0 until H) {
            for (k in 0 until n) {
                // The shifted source row is clamped, so samples outside the frame repeat the edge
                // row. Columns are clamped the same way below.
                frames[k].getPixels(rows[k], 0, W, 0, (y + shift[k][1]).coerceIn(0, H - 1), W, 1)
                wUp.row(w[k], y, wr[k])
            }
            for (x in 0 until W) {
                var R = 0f; var G = 0f; var B = 0f
                for (k in 0 until n) {
                    val p = rows[k][(x + shift[k][0]).coerceIn(0, W - 1)]
                    val ww = wr[k][x]
                    // The blend works directly on the stored 8-bit channel values, without
                    // linearising them.
                    R += ((p shr 16) and 0xFF) * ww; G += ((p shr 8) and 0xFF) * ww; B += (p and 0xFF) * ww
                }
                o[x] = (0xFF shl 24) or (R.toInt().coerceIn(0, 255) shl 16) or
                        (G.toInt().coerceIn(0, 255) shl 8) or B.toInt().coerceIn(0, 255)
            }
            out.setPixels(o, 0, W, 0, y, W, 1)
        }
        return out
    }
}
