/*
 * Holds one camera setup: video or not, high resolution or not, and an integer mode.
 */
package top.quatetro.foldcam

data class CameraTry(val video: Boolean, val highRes: Boolean, val mode: Int)
