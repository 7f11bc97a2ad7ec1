package top.quatetro.foldcam

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Gainmap
import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HdrTest {
    @Test
    fun ultraHdrToneMappingLiftsWhatTheGainMapBoosts() {
        val base = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(128, 128, 128)) }
        val plain = Color.red(Hdr.toneMapUltraHdr(base).getPixel(32, 32))
        val contents = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        base.gainmap = Gainmap(contents).apply {
            setRatioMin(1f, 1f, 1f); setRatioMax(4f, 4f, 4f); setGamma(1f, 1f, 1f)
            setEpsilonSdr(0f, 0f, 0f); setEpsilonHdr(0f, 0f, 0f)
        }
        val lifted = Color.red(Hdr.toneMapUltraHdr(base).getPixel(32, 32))
        assertTrue("$lifted vs $plain", lifted > plain + 8)
    }

    @Test
    fun bracketFusionAlignsAShiftedFrameAndBalancesTheExposures() {
        val under = scene(0.5f, 0)
        val fused = Hdr.fuseBracket(listOf(under, scene(2f, 8)), floatArrayOf(-1f, 1f))
        val unshifted = Hdr.fuseBracket(listOf(under, scene(2f, 0)), floatArrayOf(-1f, 1f))
        var diff = 0f
        for (y in 16 until 240) for (x in 16 until 240) diff += abs(Color.red(fused.getPixel(x, y)) - Color.red(unshifted.getPixel(x, y)))
        assertTrue("misaligned by $diff", diff / (224 * 224) < 3f)
        val fromMid = offMid(fused)
        assertTrue("$fromMid", fromMid < offMid(under) && fromMid < offMid(scene(2f, 0)))
    }

    /** A 256×256 grey scene of 16-pixel blocks in linear light times gain, sRGB-encoded, moved right by dx. */
    private fun scene(gain: Float, dx: Int): Bitmap {
        val rnd = Random(7)
        val lin = FloatArray(256) { 0.05f + 0.45f * rnd.nextFloat() }
        val px = IntArray(256 * 256) { i ->
            val l = lin[(i / 256 / 16) * 16 + (i % 256 - dx).coerceIn(0, 255) / 16] * gain
            val v = (255 * (if (l <= 0.0031308f) 12.92f * l else 1.055f * l.pow(1 / 2.4f) - 0.055f)).toInt().coerceIn(0, 255)
            Color.rgb(v, v, v)
        }
        return Bitmap.createBitmap(px, 256, 256, Bitmap.Config.ARGB_8888)
    }

    private fun offMid(b: Bitmap): Float {
        var s = 0f
        for (y in 0 until b.height step 4) for (x in 0 until b.width step 4) s += abs(Color.red(b.getPixel(x, y)) - 128)
        return s
    }
}
