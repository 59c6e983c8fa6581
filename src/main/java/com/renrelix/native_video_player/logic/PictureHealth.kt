package com.renrelix.native_video_player.logic

/** Checks for a picture that is stuck or never appears, from explicit facts only. */
internal object PictureHealth {
  /**
   * True when frames are pending, [videoActive] is set, [playing] is not, and
   * [thresholdMs] has elapsed.
   */
  fun frozen(
    pendingFrames: Int,
    videoActive: Boolean,
    playing: Boolean,
    elapsedMs: Long,
    thresholdMs: Long = 8_000L,
  ): Boolean = pendingFrames > 0 && videoActive && !playing && elapsedMs >= thresholdMs

  /**
   * True when [videoActive] and [decoding] are set, [playing] is not, no frames are
   * pending, and [thresholdMs] has elapsed.
   */
  fun black(
    videoActive: Boolean,
    pendingFrames: Int,
    decoding: Boolean,
    playing: Boolean,
    elapsedMs: Long,
    thresholdMs: Long = 8_000L,
  ): Boolean =
    videoActive && decoding && !playing && pendingFrames <= 0 && elapsedMs >= thresholdMs
}
