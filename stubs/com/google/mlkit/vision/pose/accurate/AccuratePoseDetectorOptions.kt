// Stand-in for ML Kit's accurate pose detector options (see PoseDetection.kt in stubs/).
package com.google.mlkit.vision.pose.accurate

class AccuratePoseDetectorOptions private constructor(val detectorMode: Int) {
    class Builder {
        private var detectorMode = 0
        fun setDetectorMode(mode: Int) = apply { detectorMode = mode }
        fun build() = AccuratePoseDetectorOptions(detectorMode)
    }

    companion object {
        const val SINGLE_IMAGE_MODE = 2
    }
}
