/*
 * Tests the order of the audio chain's processors and its output-rate setting, and the probe's
 * format checks, pass-through and reporting, under Robolectric. Each probe made by probe() appends
 * its id and verdict to heard, so a test reads what was reported from that list. pcm() builds
 * 16-bit buffers in native byte order, and run() queues one into a processor and returns that
 * processor's output.
 */
package com.renrelix.native_video_player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessingPipeline
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.exoplayer.audio.SilenceSkippingAudioProcessor
import com.google.common.collect.ImmutableList
import com.renrelix.native_video_player.logic.AudioSpectrum.Judgement
import com.renrelix.native_video_player.logic.AudioSpectrum.Verdict
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The view's own audio parts: the chain around the five processors, and the probe points in it. */
@RunWith(RobolectricTestRunner::class)
class AudioChainTest {
    /**
     * At 8 kHz mono, one second is 8000 frames, the span the reporting test counts in.
     */
    private val mono16 = AudioFormat(8000, 1, C.ENCODING_PCM_16BIT)
    private val heard = mutableListOf<Pair<String, Verdict>>()
    /**
     * Every probe uses the id "decodeur", and heard keeps only the verdict; pass false for a probe
     * that starts turned off.
     */
    private fun probe(on: Boolean = true) = AudioProbeProcessor("decodeur") { id, j: Judgement -> heard += id to j.verdict }.apply { enabled = on }

    /** [frames] mono samples of a 440 Hz tone at [level] (0 for silence). */
    private fun pcm(frames: Int, level: Int) = ByteBuffer.allocateDirect(frames * 2).order(ByteOrder.nativeOrder()).apply {
        // Each sample is sin(i × 0.3456) × level cast to a short; level 0 gives an all-zero
        // buffer.
        repeat(frames) { putShort((Math.sin(it * 0.3456) * level).toInt().toShort()) }
        // flip sets the limit to the bytes written and the position to 0, so the processor reads
        // from the start.
        flip()
    }

    /**
     * Takes the output right after one queueInput, so it expects each processor to return its
     * output in that same call.
     */
    private fun AudioProcessor.run(input: ByteBuffer): ByteBuffer {
        queueInput(input)
        return output
    }

    @Test
    fun chainPutsSilenceSkippingAndResamplingBeforeTheLastTwoProbes() {
        // All four probes are off, so they report nothing while the order is checked.
        val p = List(4) { probe(false) }
        val voice = ClearVoiceProcessor()
        val chain = ZunoAudioChain(p[0], voice, p[1], p[2], p[3])
        // Expected positions: 0 p0, 1 voice, 2 p1, 3 silence skipping, 4 p2, 5 the rate stage
        // checked below, 6 p3.
        val order = chain.audioProcessors.toList()
        assertEquals(listOf(p[0], voice, p[1]), order.subList(0, 3))
        assertTrue(order[3] is SilenceSkippingAudioProcessor)
        assertEquals(listOf(p[2]), order.subList(4, 5))
        assertEquals(listOf(p[3]), order.subList(6, 7))
        chain.setOutputSampleRateHz(48_000)
        // Configuring position 5 with 8 kHz input gives 48 kHz, so that stage applies the chain's
        // output rate.
        assertEquals(48_000, order[5].configure(mono16).sampleRate)
    }

    @Test
    fun outputRateTakesEffectAtTheNextConfigure() {
        val chain = ZunoAudioChain(probe(false), ClearVoiceProcessor(), probe(false), probe(false), probe(false))
        val pipeline = AudioProcessingPipeline(ImmutableList.copyOf(chain.audioProcessors))
        // With no output rate set, the format passes through unchanged.
        assertEquals(mono16, pipeline.configure(mono16))
        chain.setOutputSampleRateHz(48_000)
        assertEquals(AudioFormat(48_000, 1, C.ENCODING_PCM_16BIT), pipeline.configure(mono16))
        // A player stop resets the sink's processors before the reopen configures them again.
        chain.audioProcessors.forEach { it.reset() }
        assertEquals(AudioFormat(48_000, 1, C.ENCODING_PCM_16BIT), pipeline.configure(mono16))
        // SAMPLE_RATE_NO_CHANGE brings the output back to the input rate.
        chain.setOutputSampleRateHz(SonicAudioProcessor.SAMPLE_RATE_NO_CHANGE)
        assertEquals(mono16, pipeline.configure(mono16))
    }

    @Test
    fun probeJoinsOnlyWhenOnAndForSixteenBitPcm() {
        val off = probe(false)
        // NOT_SET leaves the probe inactive, so a media3 pipeline skips it.
        assertEquals(AudioFormat.NOT_SET, off.configure(mono16))
        assertFalse(off.isActive || off.lastAccepted)
        val p = probe()
        p.configure(AudioFormat(8000, 1, C.ENCODING_PCM_FLOAT))
        assertFalse(p.isActive || p.lastAccepted)
        assertEquals("format ${C.ENCODING_PCM_FLOAT} pas en PCM 16 bits", p.lastReject)
        assertEquals(mono16, p.configure(mono16))
        assertTrue(p.isActive && p.lastAccepted)
    }

    @Test
    fun probePassesSamplesAndReportsChangesAndEachSecond() {
        val p = probe()
        p.configure(mono16)
        // In media3 the configured format only takes effect at flush, before any input is queued.
        p.flush()
        val tone = pcm(2000, 8000)
        // duplicate leaves tone's position untouched; 2000 frames × 2 bytes gives 4000 bytes to
        // compare.
        val copy = ByteArray(4000).also { tone.duplicate().get(it) }
        assertArrayEquals(copy, ByteArray(4000).also { p.run(tone).get(it) })
        // Same verdict: quiet until a second (8000 frames) of sound has passed since the last report.
        repeat(3) { p.run(pcm(2000, 8000)) }
        assertEquals(listOf("decodeur" to Verdict.SOUND), heard)
        // The first report came at frame 2000; the total now reaches 10,000, which is 8000 frames
        // later, so a second SOUND is reported.
        p.run(pcm(2000, 8000))
        // A change of verdict is reported at once.
        p.run(pcm(2000, 0))
        assertEquals(listOf(Verdict.SOUND, Verdict.SOUND, Verdict.SILENT), heard.map { it.second })
        // Six buffers of 2000 frames, the silent one included.
        assertEquals(12_000, p.usefulFrames)
        // After a flush (a seek) the next verdict is reported at once; turned off, samples pass unjudged.
        p.flush()
        p.run(pcm(100, 0))
        p.enabled = false
        p.run(pcm(100, 8000))
        assertEquals(4, heard.size)
        // The disabled run adds nothing: 12,000 plus the 100 frames judged after the flush.
        assertEquals(12_100, p.usefulFrames)
    }
}
