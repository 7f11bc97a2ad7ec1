package top.quatetro.foldcam

import android.graphics.Bitmap

/**
 * One composition guide: its thumbnail and either a subject mask (info) or a scene (scene).
 */
class RefGuide(val thumb: Bitmap, val info: MaskInfo? = null, val scene: SceneInfo? = null)
