// Stand-in for ML Kit subject segmentation, which no reachable registry serves. Only the members
// that the app calls. Instead of a model, the foreground confidence of each pixel is its colour
// distance from the image's mean border colour, scaled to 0..1.
package com.google.mlkit.vision.segmentation.subject

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.nio.FloatBuffer
import kotlin.math.sqrt

class SubjectSegmenterOptions private constructor(internal val foregroundConfidenceMask: Boolean) {
    class Builder {
        private var foregroundConfidenceMask = false
        fun enableForegroundConfidenceMask() = apply { foregroundConfidenceMask = true }
        fun build() = SubjectSegmenterOptions(foregroundConfidenceMask)
    }
}

/** foregroundConfidenceMask holds width×height values, row by row; null unless the options enable it. */
class SubjectSegmentationResult(val foregroundConfidenceMask: FloatBuffer?)

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) {
    fun process(image: InputImage): Task<SubjectSegmentationResult> {
        if (!options.foregroundConfidenceMask) return Tasks.forResult(SubjectSegmentationResult(null))
        val bmp = image.bitmapInternal!!
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h); bmp.getPixels(px, 0, w, 0, 0, w, h)
        var r = 0f; var g = 0f; var b = 0f; var n = 0
        for (y in 0 until h) for (x in 0 until w) {
            if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue
            val c = px[y * w + x]; r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF; n++
        }
        r /= n; g /= n; b /= n
        val mask = FloatBuffer.allocate(w * h)
        for (c in px) {
            val dr = ((c shr 16) and 0xFF) - r; val dg = ((c shr 8) and 0xFF) - g; val db = (c and 0xFF) - b
            // A pixel whose colour is 128 or more away from the border mean, such as pure red on
            // black, gets full confidence 1, unlike ML Kit's trained model.
            mask.put((sqrt(dr * dr + dg * dg + db * db) / 128f).coerceAtMost(1f))
        }
        mask.rewind()
        return Tasks.forResult(SubjectSegmentationResult(mask))
    }
}

object SubjectSegmentation {
    fun getClient(options: SubjectSegmenterOptions) = SubjectSegmenter(options)
}
