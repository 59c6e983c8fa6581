package com.renrelix.native_video_player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import com.renrelix.native_video_player.logic.AudioSpectrum
import java.nio.ByteBuffer

/**
 * A probe point of the audio chain: passes the samples on unchanged and judges them with
 * [AudioSpectrum], reporting to [callback] under [stageId] when the verdict changes and at least
 * once a second of sound. Like [ClearVoiceProcessor] it joins the chain only at a configure, so
 * turning it on takes effect at the next opening.
 */
@UnstableApi
internal class AudioProbeProcessor(
    private val stageId: String,
    private val callback: (String, AudioSpectrum.Judgement) -> Unit,
) : BaseAudioProcessor() {
    @Volatile var enabled = false

    /** Whether the last configure took the format, i.e. the probe is in the chain. */
    @Volatile var lastAccepted = false
        private set

    /** Frames judged since the probe last joined the chain. */
    @Volatile var usefulFrames = 0
        private set

    /** Why the probe last refused a format; null until it refuses one. */
    @Volatile var lastReject: String? = null
        private set

    private var lastVerdict: AudioSpectrum.Verdict? = null
    private var framesSinceReport = 0

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        if (!enabled) {
            lastAccepted = false
            return AudioFormat.NOT_SET
        }
        // The judgement reads 16-bit samples only.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            lastAccepted = false
            lastReject = "format ${inputAudioFormat.encoding} pas en PCM 16 bits"
            return AudioFormat.NOT_SET
        }
        lastAccepted = true
        usefulFrames = 0
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining <= 0) return
        // Turned off since the configure: the samples still pass, unjudged.
        if (enabled) {
            val judgement = AudioSpectrum.judge(inputBuffer, inputAudioFormat.channelCount)
            usefulFrames += judgement.frames
            framesSinceReport += judgement.frames
            if (judgement.verdict != lastVerdict || framesSinceReport >= inputAudioFormat.sampleRate) {
                lastVerdict = judgement.verdict
                framesSinceReport = 0
                callback(stageId, judgement)
            }
        }
        replaceOutputBuffer(remaining).put(inputBuffer).flip()
    }

    override fun onFlush() {
        // After a seek the next judgement is reported at once.
        lastVerdict = null
        framesSinceReport = 0
    }
}
