/*
 * Turns each picked photo into a guide, one at a time: it crops on the IO dispatcher, then either
 * segments a small copy into a subject mask or runs accurate pose detection plus edge extraction
 * on a larger copy. A photo with no usable result, or one that throws, is skipped after a short
 * status pause, so the rest still load.
 */
package top.quatetro.foldcam

import android.graphics.Bitmap
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

// Builds composition guides from the picked photos: subject masks, or edges and pose when scene is set.
suspend fun MainActivity.loadRefsGuide(uris: List<Uri>, scene: Boolean) {
        val list = ArrayList<RefGuide>()
        uris.forEachIndexed { i, uri ->
            status("가이드 만드는 중 ${i + 1}/${uris.size}")
            try {
                val crop = withContext(Dispatchers.IO, LoadRefsCrop(this@loadRefsGuide, uri))
                val thumb = Bitmap.createScaledBitmap(crop, 300, 400, true)
                if (!scene) {
                    val small = Bitmap.createScaledBitmap(crop, 240, 320, true)
                    // A null mask skips this photo without any status message.
                    val mask = segmenter.process(InputImage.fromBitmap(small, 0)).await().foregroundConfidenceMask
                        ?: return@forEachIndexed
                    val info = withContext(Dispatchers.Default, LoadRefsInfo(mask))
                    // A mask area below 0.01 counts as no subject found.
                    if (info.area < 0.01f) {
                        status("${i + 1}번 사진에서 주요 물체를 못 찾았어요")
                        delay(800)
                    } else list += RefGuide(thumb, info)
                } else {
                    val img = Bitmap.createScaledBitmap(crop, 480, 640, true)
                    val pose = poseAccurate.process(InputImage.fromBitmap(img, 0)).await()
                    // The size passed here matches the 480x640 bitmap given to the pose detector.
                    val person = Scene.person(pose, 480, 640)
                    val edges = withContext(Dispatchers.Default, LoadRefsEdges(img, person))
                    // A photo is kept if it has a person or any edge pixels.
                    if (person == null && edges.px.isEmpty()) {
                        status("${i + 1}번 사진에서 선도 사람도 못 찾았어요")
                        delay(800)
                    } else list += RefGuide(thumb, scene = SceneInfo(edges, person))
                }
            } catch (t: Throwable) {
                // Any failure, including in the ML calls, only drops this photo.
                status("${i + 1}번 실패: " + t.message?.take(60)); delay(1200)
            }
        }
        // Re-enabled before the empty check, so picking works again even when nothing loaded.
        btn["pick"]?.isEnabled = true
        if (list.isEmpty()) { status("쓸 수 있는 구도가 없어요"); return }
        // The old guides are replaced only when at least one new guide exists.
        refs.clear(); refs.addAll(list); refIndex = 0
        showRef()
        val withScene = list.count { it.scene?.person != null }
        status("구도 ${refs.size}개 준비됨" + (if (scene) " (사람 있는 구도 $withScene)" else "") + " — 맞추면 자동으로 찍어요")
}
