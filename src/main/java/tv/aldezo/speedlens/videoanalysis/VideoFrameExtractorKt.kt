package tv.aldezo.speedlens.videoanalysis

import android.media.MediaMetadataRetriever
import android.os.Build

/**
 * Missing keys or unparseable text yield null instead of throwing.
 */
internal fun MediaMetadataRetriever.extractLong(keyCode: Int): Long? =
    extractMetadata(keyCode)?.toLongOrNull()

internal fun MediaMetadataRetriever.extractInt(keyCode: Int): Int? =
    extractMetadata(keyCode)?.toIntOrNull()

/**
 * Capture frame rate is read only on API 31 (S) and later; earlier versions always give null.
 */
internal fun MediaMetadataRetriever.extractDoubleCompat(): Double? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.toDoubleOrNull()
    } else {
        null
    }
