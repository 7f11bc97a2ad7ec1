package top.quatetro.foldcam

import java.nio.FloatBuffer
import kotlinx.coroutines.CoroutineScope

/**
 * The scope is unused; the result depends only on the mask.
 */
class LoadRefsInfo(private val mask: FloatBuffer) :
    suspend (CoroutineScope) -> MaskInfo {
    // The mask is analyzed as a 240 x 320 grid
    override suspend fun invoke(scope: CoroutineScope): MaskInfo =
        GuideMath.analyze(mask, 240, 320)
}
