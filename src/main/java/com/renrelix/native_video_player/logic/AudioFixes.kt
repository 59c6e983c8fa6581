package com.renrelix.native_video_player.logic

import androidx.media3.common.audio.SonicAudioProcessor

/** Audio fixes switched from the settings; shared by every view of the process. */
object AudioFixes {
    // Media3 (Android) handles audio focus instead of the view's own request.
    @Volatile var androidFocus = false
    // AAC goes to the box's decoder first; FFmpeg only after it failed.
    @Volatile var preferPlatformAac = false
    // The next player opens without waiting for the previous AudioTrack to close.
    @Volatile var immediateHandoff = false
    // Resample to 48 kHz in the app before the AudioTrack.
    @Volatile var output48k = false
    // Never move a channel's AAC off FFmpeg after a failure.
    @Volatile var keepFfmpeg = false
    @Volatile var probe = false

    /** 48 kHz when asked; otherwise the stream's own rate is kept. */
    fun outputSampleRate(output48k: Boolean): Int =
        if (output48k) 48_000 else SonicAudioProcessor.SAMPLE_RATE_NO_CHANGE

    /**
     * FFmpeg decodes AAC only when it can, the box decoder is not forced for this channel, and the
     * box decoder is not preferred or has already given up on this opening.
     */
    fun ffmpegForAac(
        preferPlatformAac: Boolean,
        platformAacGaveUp: Boolean,
        forceBoxAacDecoder: Boolean,
        ffmpegReady: Boolean,
        ffmpegAac: Boolean,
    ): Boolean {
        if (forceBoxAacDecoder || !ffmpegReady || !ffmpegAac) return false
        return !preferPlatformAac || platformAacGaveUp
    }
}
