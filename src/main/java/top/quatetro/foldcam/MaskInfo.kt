package top.quatetro.foldcam

/**
 * Features of a subject mask: the GuideMath.GW×GH coverage grid, the centroid and the covered share
 * (all normalized to 0..1), and the 0.5 contour as normalized lines [x1,y1,x2,y2, ...].
 */
class MaskInfo(val grid: FloatArray, val cx: Float, val cy: Float, val area: Float, val segments: FloatArray)
