package com.renrelix.native_video_player

import androidx.media3.common.PlaybackParameters
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessorChain
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.SilenceSkippingAudioProcessor

/**
 * The view's audio processor chain, with media3's silence skipping put before the next-to-last
 * processor and Sonic (speed, pitch and the in-app resampling to the output rate) before the
 * last, so those read the sound after silence skipping and as it goes to the AudioTrack.
 */
@UnstableApi
internal class ZunoAudioChain(vararg processors: AudioProcessor) : AudioProcessorChain {
    private val silenceSkipping = SilenceSkippingAudioProcessor()
    private val sonic = SonicAudioProcessor()
    private var outputSampleRateHz = SonicAudioProcessor.SAMPLE_RATE_NO_CHANGE
    // Sonic forgets its output rate on reset (a player stop), so the rate is given again at each configure.
    private val resampler = object : AudioProcessor by sonic {
        override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
            sonic.setOutputSampleRateHz(outputSampleRateHz)
            return sonic.configure(inputAudioFormat)
        }
    }
    private val chain: Array<AudioProcessor> = processors.toMutableList<AudioProcessor>().apply {
        add(maxOf(size - 1, 0), resampler)
        add(maxOf(size - 3, 0), silenceSkipping)
    }.toTypedArray()

    /** Takes effect at the next configure; [SonicAudioProcessor.SAMPLE_RATE_NO_CHANGE] keeps the stream's rate. */
    fun setOutputSampleRateHz(sampleRateHz: Int) {
        outputSampleRateHz = sampleRateHz
    }

    override fun getAudioProcessors(): Array<AudioProcessor> = chain

    override fun applyPlaybackParameters(playbackParameters: PlaybackParameters): PlaybackParameters {
        sonic.setSpeed(playbackParameters.speed)
        sonic.setPitch(playbackParameters.pitch)
        return playbackParameters
    }

    override fun applySkipSilenceEnabled(skipSilenceEnabled: Boolean): Boolean {
        silenceSkipping.setEnabled(skipSilenceEnabled)
        return skipSilenceEnabled
    }

    override fun getMediaDuration(playoutDuration: Long): Long =
        if (sonic.isActive) sonic.getMediaDuration(playoutDuration) else playoutDuration

    override fun getSkippedOutputFrameCount(): Long = silenceSkipping.skippedFrames
}
