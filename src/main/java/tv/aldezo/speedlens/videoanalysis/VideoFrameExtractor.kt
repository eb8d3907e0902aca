/*
 * Reads video metadata and single frames from a Uri through Android's MediaMetadataRetriever. Each
 * public call opens a fresh retriever, uses it once and releases it in finally, so calls share no
 * retriever state. The extension helpers parse raw metadata strings and yield null when a key is
 * absent or unparsable.
 */
package tv.aldezo.speedlens.videoanalysis

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build

class VideoFrameExtractor(private val context: Context) {
    fun metadata(uri: Uri): VideoMetadata {
        val retriever = retriever(uri)
        return try {
            VideoMetadata(
                durationMillis = retriever.extractLong(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: 0L,
                estimatedFps = retriever.extractCaptureFrameRate(),
                width = retriever.extractInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                height = retriever.extractInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
            )
        } finally {
            retriever.release()
        }
    }

    fun frameAt(uri: Uri, positionMillis: Long): Bitmap? {
        val retriever = retriever(uri)
        return try {
            // getFrameAtTime takes microseconds, so 2500 ms becomes 2,500,000; OPTION_CLOSEST asks
            // for the nearest frame, not only a sync frame.
            retriever.getFrameAtTime(positionMillis * 1_000L, MediaMetadataRetriever.OPTION_CLOSEST)
        } finally {
            retriever.release()
        }
    }

    private fun retriever(uri: Uri): MediaMetadataRetriever =
        MediaMetadataRetriever().also { retriever ->
            try {
                retriever.setDataSource(context, uri)
            } catch (error: RuntimeException) {
                // Not yet handed to a caller, so released here.
                retriever.release()
                throw error
            }
        }
}

internal fun MediaMetadataRetriever.extractLong(keyCode: Int): Long? =
    extractMetadata(keyCode)?.toLongOrNull()

internal fun MediaMetadataRetriever.extractInt(keyCode: Int): Int? =
    extractMetadata(keyCode)?.toIntOrNull()

internal fun MediaMetadataRetriever.extractCaptureFrameRate(): Double? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.toDoubleOrNull()
    } else {
        null
    }
