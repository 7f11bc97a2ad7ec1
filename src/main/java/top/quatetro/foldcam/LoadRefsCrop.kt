/*
 * Wraps decoding of a reference image URI as a suspend function that returns the activity's
 * decoded Bitmap.
 */
package top.quatetro.foldcam

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

class LoadRefsCrop(
    private val activity: MainActivity,
    private val uri: Uri
) : suspend (CoroutineScope) -> Bitmap {
    override suspend fun invoke(scope: CoroutineScope): Bitmap = activity.decodeRef(uri)
}
