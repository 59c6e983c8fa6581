package com.renrelix.native_video_player.logic

import androidx.media3.common.PlaybackException

/** Which video engine to try after a picture failure, and what kind of failure an error is. */
object DecoderFallback {

    /** [reopen] on [engine]; or, with nothing left to try, [giveUp]. */
    data class Decision(val reopen: Boolean, val giveUp: Boolean, val engine: VideoEngine)

    /** Engines are tried in this order; FFmpeg only when its video decoder is there. */
    private val ORDER = listOf(VideoEngine.HARDWARE, VideoEngine.SOFTWARE, VideoEngine.FFMPEG)

    // AUTO and NATIVE decode as HARDWARE does, so they count as it.
    private fun base(engine: VideoEngine) =
        if (engine == VideoEngine.AUTO || engine == VideoEngine.NATIVE) VideoEngine.HARDWARE else engine

    /**
     * Only picture signals (DECODE, BLACK_OR_FROZEN) move the engine; the next one is the first in
     * order that is neither the current one nor already tried.
     */
    fun next(
        engine: VideoEngine,
        signal: PictureSignal,
        ffmpegVideoReady: Boolean,
        tried: Set<VideoEngine>,
    ): Decision {
        if (signal != PictureSignal.DECODE && signal != PictureSignal.BLACK_OR_FROZEN) {
            return Decision(false, false, engine)
        }
        val current = base(engine)
        val done = tried.map { base(it) }.toSet()
        val candidate = ORDER.firstOrNull {
            it != current && it !in done && (it != VideoEngine.FFMPEG || ffmpegVideoReady)
        } ?: return Decision(false, true, engine)
        return Decision(true, false, candidate)
    }

    /**
     * Decoder errors are DECODE, unless an audio renderer raised them; AudioTrack errors are AUDIO;
     * I/O errors, falling behind the live window and timeouts are NETWORK.
     */
    fun classify(errorCode: Int, rendererName: String?): PictureSignal = when (errorCode) {
        in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED ->
            if (rendererName?.contains("Audio", ignoreCase = true) == true) PictureSignal.AUDIO
            else PictureSignal.DECODE
        in PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED..PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED ->
            PictureSignal.AUDIO
        in 2000..2999, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, PlaybackException.ERROR_CODE_TIMEOUT ->
            PictureSignal.NETWORK
        else -> PictureSignal.OTHER
    }
}
