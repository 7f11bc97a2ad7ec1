// Stand-in for ML Kit pose detection, which no reachable registry serves. Only the members that the
// app calls. It has no model: every answer reports the landmarks that a test's own call has set on
// the detector, and none otherwise.
package com.google.mlkit.vision.pose

import android.graphics.PointF
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions

class PoseLandmark(val landmarkType: Int, val position: PointF, val inFrameLikelihood: Float)

class Pose(val allPoseLandmarks: List<PoseLandmark>)

class PoseDetector internal constructor() {
    var landmarks: List<PoseLandmark> = emptyList()

    /**
     * Ignores the image, unlike ML Kit, which detects landmarks in it.
     */
    fun process(image: InputImage): Task<Pose> = Tasks.forResult(Pose(landmarks))
}

object PoseDetection {
    fun getClient(options: AccuratePoseDetectorOptions) = PoseDetector()
}
