package tv.aldezo.speedlens.camera

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import tv.aldezo.speedlens.BuildConfig

/**
 * Hands the camera app a place to record a clip: a new file in the app's clips folder (see
 * res/xml/file_paths.xml), shared through the app's FileProvider.
 */
class VideoRecorder(private val context: Context) {
    fun createCaptureUri(): Uri {
        val folder = File(context.filesDir, "clips").apply { mkdirs() }
        val file = File.createTempFile("clip-", ".mp4", folder)
        return FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", file)
    }
}
