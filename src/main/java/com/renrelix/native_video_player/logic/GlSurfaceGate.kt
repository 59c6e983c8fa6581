package com.renrelix.native_video_player.logic

/** When the contrast (GL) pipeline's surface may be resized, and whether its output shows. */
object GlSurfaceGate {

    // Zero output this long gives up the pipeline; longer once a frame has been shown.
    const val ZERO_OUTPUT_MS = 3_000L
    const val ZERO_OUTPUT_AFTER_FRAMES_MS = 5_000L

    /** Resizing the buffer under a bound GL pipeline blanks the picture. */
    fun resizeWouldBlank(glBound: Boolean): Boolean = glBound

    /** Without the pipeline every frame shows; with it, only a measurable raw output frame. */
    fun countsAsVisibleFrame(glPipeline: Boolean, mime: String?, width: Int, height: Int): Boolean =
        !glPipeline || VideoOutputMeasurement.fromGlFrame(true, mime, width, height) != null

    fun abandonZeroOutput(zeroRunMs: Long, anyFrameRendered: Boolean): Boolean =
        zeroRunMs >= if (anyFrameRendered) ZERO_OUTPUT_AFTER_FRAMES_MS else ZERO_OUTPUT_MS

    /** The effects can bind only to a valid surface of positive size. */
    fun effectsReady(valid: Boolean, width: Int, height: Int): Boolean = valid && width > 0 && height > 0
}
