/*
 * Rendered and dropped frame deltas over a window of windowMs milliseconds.
 */
package com.renrelix.native_video_player.logic

data class VideoCadence(
    val renderedFrames: Long,
    val droppedFrames: Long,
    val windowMs: Long,
)
