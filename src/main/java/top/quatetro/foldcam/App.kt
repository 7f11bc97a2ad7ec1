package top.quatetro.foldcam

import android.app.Application
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar

/**
 * Does what the library manifests would wire up in a merged build: CameraX's Camera2 config and
 * ML Kit's context.
 */
class App : Application(), CameraXConfig.Provider {
    override fun onCreate() {
        super.onCreate()
        try {
            MlKitContext.getInstance()
        } catch (e: IllegalStateException) {
            MlKitContext.initialize(this, listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
        }
    }

    override fun getCameraXConfig(): CameraXConfig = Camera2Config.defaultConfig()
}
