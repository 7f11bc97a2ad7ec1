package top.quatetro.foldcam

/**
 * One camera setup to try; equality compares all three fields.
 */
private data class CameraTry(val video: Boolean, val highRes: Boolean, val mode: Int)
