package com.renrelix.native_video_player.logic

/**
 * Picks among the video tracks of streams that cannot adapt by themselves: the largest picture the
 * screen shows, within the measured bandwidth.
 */
object VideoTrackChoice {

    // The estimate is trusted once this much was loaded.
    const val MIN_BYTES_FOR_ESTIMATE = 512L * 1024
    // A track may use this share of the bandwidth.
    const val BANDWIDTH_SHARE = 0.8

    /** The bandwidth to choose by, in bits per second; 0 while unknown. */
    fun bandwidthForChoice(bitrateEstimate: Long, bytesLoaded: Long): Long =
        if (bytesLoaded >= MIN_BYTES_FOR_ESTIMATE && bitrateEstimate > 0) bitrateEstimate else 0L

    /** The shorter side of the display, which is its height in landscape; [fallback] when unknown. */
    fun landscapeDisplayHeight(x: Int, y: Int, fallback: Int): Int =
        if (x > 0 && y > 0) minOf(x, y) else fallback

    /**
     * Null when fewer than two non-adaptive tracks give a choice, or when the best one is already
     * selected. Tracks taller than the screen are left out unless all are (then only the lowest
     * stay); of those, the ones over the bandwidth share unless all are (then the lightest wins);
     * the tallest, then the richest wins.
     */
    fun pick(candidates: List<VideoCandidate>, bandwidth: Long, screenHeightPx: Int): VideoCandidate? {
        val fixed = candidates.filter { !it.adaptive }
        if (fixed.size < 2) return null
        val onScreen = if (screenHeightPx > 0) {
            fixed.filter { it.height <= screenHeightPx }.ifEmpty {
                val lowest = fixed.minOf { it.height }
                fixed.filter { it.height == lowest }
            }
        } else fixed
        val affordable = if (bandwidth > 0) {
            onScreen.filter { it.bitrate <= bandwidth * BANDWIDTH_SHARE }
        } else onScreen
        val best = if (affordable.isEmpty()) {
            onScreen.minBy { it.bitrate }
        } else {
            affordable.maxWith(compareBy<VideoCandidate>({ it.height }, { it.bitrate }, { it.frameRate }, { it.selected }))
        }
        return if (best.selected) null else best
    }
}
