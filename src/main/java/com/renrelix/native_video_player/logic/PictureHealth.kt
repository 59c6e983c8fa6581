package com.renrelix.native_video_player.logic

/** Checks for a picture that is stuck or never appears, from explicit facts only. */
internal object PictureHealth {
  /**
   * True when frames were rendered, [videoActive] is set, [buffering] is not, and
   * [thresholdMs] has elapsed.
   */
  fun frozen(
    renderedFrames: Int,
    videoActive: Boolean,
    buffering: Boolean,
    elapsedMs: Long,
    thresholdMs: Long = 8_000L,
  ): Boolean = renderedFrames > 0 && videoActive && !buffering && elapsedMs >= thresholdMs

  /**
   * True when [videoActive] and [decoding] are set, [buffering] is not, no frames were
   * rendered, and [thresholdMs] has elapsed.
   */
  fun black(
    videoActive: Boolean,
    renderedFrames: Int,
    decoding: Boolean,
    buffering: Boolean,
    elapsedMs: Long,
    thresholdMs: Long = 8_000L,
  ): Boolean =
    videoActive && decoding && !buffering && renderedFrames <= 0 && elapsedMs >= thresholdMs
}
