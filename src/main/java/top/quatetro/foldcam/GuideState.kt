/*
 * Mutable fields for the reference and live features, match scores, flags and hint text; hasGuide
 * is true once either ref or scene is set.
 */
package top.quatetro.foldcam

/** 引导/拍摄状态。 */
class GuideState {
    var ref: MaskInfo? = null
    var live: MaskInfo? = null
    var scene: SceneInfo? = null
    var livePerson: PersonInfo? = null
    var landScore = 0f; var personScore = 0f

    var landMatched = false
    var personMatched = false
    var camHint = ""

    var score = 0f
    var matched = false
    var capturing = false
    var bright = false
    var flashAt = 0L
    var hint: String = ""

    val hasGuide get() = ref != null || scene != null
}
