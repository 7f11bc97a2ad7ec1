/*
 * A plain holder for the px, tangent and dt arrays, with no checks.
 */
package top.quatetro.foldcam

class EdgeInfo(val px: IntArray, val tangent: FloatArray, val dt: FloatArray)
