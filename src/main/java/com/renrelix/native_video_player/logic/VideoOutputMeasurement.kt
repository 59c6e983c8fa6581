/*
 * Yields a size only when enabled, the mime is "video/raw" and both dimensions lie within
 * 1..32768; otherwise null.
 */
package com.renrelix.native_video_player.logic

internal object VideoOutputMeasurement {
    fun fromGlFrame(enabled: Boolean, mime: String?, width: Int, height: Int): MeasuredVideoSize? =
        if (enabled && mime == "video/raw" && width in 1..32768 && height in 1..32768) {
            MeasuredVideoSize(width, height)
        } else {
            null
        }
}
