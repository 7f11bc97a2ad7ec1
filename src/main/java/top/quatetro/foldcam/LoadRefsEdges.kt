/*
 * Wraps edge detection as a suspend function that runs Scene.edges on the bitmap, passing the
 * person's box, or null when no person is given.
 */
package top.quatetro.foldcam

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

class LoadRefsEdges(
    private val img: Bitmap,
    private val person: PersonInfo?
) : suspend (CoroutineScope) -> EdgeInfo {
    override suspend fun invoke(scope: CoroutineScope): EdgeInfo = Scene.edges(img, person?.box)
}
