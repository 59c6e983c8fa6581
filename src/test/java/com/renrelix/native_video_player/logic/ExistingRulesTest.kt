/*
 * Checks older playback rules: the reconnect back-off gate, the hybrid HDR metadata filter on HEVC
 * access units, clear-voice gain, codec ordering for secure decode, contrast surface sizing, audio
 * track buffer sizing, and the video cadence window. The HDR tests build access units from NAL
 * byte arrays with small helpers. The last test sends VideoCadenceWindow a sequence of samples in
 * time order, so each result depends on the ones before it.
 */
package com.renrelix.native_video_player.logic

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class ExistingRulesTest {
    @Test
    fun reconnectBacksOffOneRetryAtATimeUpToEightAttempts() {
        val gate = ReconnectGate()
        // The first failure schedules a retry in 1000 ms; a second failure while that retry is
        // pending schedules nothing.
        assertEquals(1_000L, gate.onFailure())
        assertNull(gate.onFailure())
        // onRetryFired answers true only for the pending retry and false after it.
        assertTrue(gate.onRetryFired())
        assertFalse(gate.onRetryFired())
        val delays = (2..8).map { gate.onFailure().also { gate.onRetryFired() } }
        // Attempts 2 to 8 double the delay from 2000 ms and stay capped at 8000 ms.
        assertEquals(listOf(2_000L, 4_000L, 8_000L, 8_000L, 8_000L, 8_000L, 8_000L), delays)
        // After eight attempts no further retry is offered.
        assertNull(gate.onFailure())
        assertEquals(8, gate.attempt)
        // This is allowed once and then refused until recovery.
        assertTrue(gate.onNewSoundAllowed())
        assertFalse(gate.onNewSoundAllowed())
        // Recovery resets the attempt count, so the next failure starts again at 1000 ms.
        gate.onRecovered()
        assertEquals(1_000L, gate.onFailure())
        assertEquals(0L, ReconnectPlan.INSTANCE.delayMs(0))
        assertTrue(ReconnectPlan.INSTANCE.coverWithLoader(false, true))
        assertFalse(ReconnectPlan.INSTANCE.coverWithLoader(true, true))
    }

    // Start code, two-byte NAL header of [type], then the payload.
    private fun nal(type: Int, vararg payload: Int) = intArrayOf(0, 0, 1, type shl 1, 1) + payload

    /**
     * Joins the given NAL arrays into one access unit in a byte buffer.
     */
    private fun unit(vararg nals: IntArray): ByteBuffer =
        ByteBuffer.wrap(nals.reduce { a, b -> a + b }.map { it.toByte() }.toByteArray())

    /**
     * Reads through a duplicate, so the buffer's own position is not moved.
     */
    private fun bytes(b: ByteBuffer) = ByteArray(b.remaining()).also { b.duplicate().get(it) }

    private val t35 = intArrayOf(4, 7, 0xB5, 0x00, 0x3C, 0x00, 0x01, 0x04, 0x09)
    /**
     * Type 19 picture NAL; it is the only part expected to survive the filter.
     */
    private val picture = nal(19, 0xCC, 0xDD)

    @Test
    fun hybridHdrDropsDolbyAndHdr10PlusOnlyOnceBothAreSeen() {
        val auto = HybridHdrFilter(HybridHdrMode.AUTO, HybridHdrPath.HEVC_DECODER)
        val plusOnly = unit(nal(39, *t35, 0x80), picture)
        // HDR10+ alone is not hybrid, so the unit is left unchanged.
        assertFalse(auto.process(plusOnly, false))
        val hybrid = unit(nal(39, *t35, 0x80), nal(62, 0xAA, 0xBB), picture)
        // Both HDR10+ SEI and the type 62 unit are present, so both are cut out and only the
        // picture remains.
        assertTrue(auto.process(hybrid, false))
        assertArrayEquals(picture.map { it.toByte() }.toByteArray(), bytes(hybrid))
        assertEquals(1L, auto.removedDolbyVision)
        assertEquals(1L, auto.removedHdr10Plus)
        // With a Dolby decoder the Dolby units stay; HDR10+ mixed with other SEI is retyped in place.
        val dolby = HybridHdrFilter(HybridHdrMode.AUTO, HybridHdrPath.DOLBY_DECODER)
        val mixed = unit(nal(39, *t35, 5, 1, 0x07, 0x80), nal(62, 0xAA, 0xBB), picture)
        val size = mixed.remaining()
        assertTrue(dolby.process(mixed, false))
        // Retyping in place keeps the buffer length unchanged.
        assertEquals(size, mixed.remaining())
        // Index 5 is the first byte after the three-byte start code and the two-byte header, the
        // SEI payload type, now set to SEI_TYPE_IGNORED.
        assertEquals(HybridHdrFilter.SEI_TYPE_IGNORED.toByte(), mixed.get(5))
        val watch = HybridHdrFilter(HybridHdrMode.WATCH, HybridHdrPath.HEVC_DECODER)
        // WATCH mode only notes that the stream is hybrid and changes nothing.
        assertFalse(watch.process(unit(nal(39, *t35, 0x80), nal(62, 0xAA, 0xBB), picture), false))
        assertTrue(watch.hybrid)
    }

    @Test
    fun clearVoiceCompressesAboveTheThresholdFallingFastRisingSlowly() {
        val gain = ClearVoiceGain.INSTANCE
        // Below the threshold the target gain stays 1; at level 1 it is 0.6.
        assertEquals(1f, gain.target(0.3f), 0f)
        assertEquals(0.6f, gain.target(1f), 1e-6f)
        // Falling from 1 towards 0.6, one step covers 0.14 of the 0.4 gap (35%). Rising from 0.6
        // towards 1, it covers only 0.02 (5%).
        assertEquals(0.86f, gain.smooth(1f, 0.6f), 1e-6f)
        assertEquals(0.62f, gain.smooth(0.6f, 1f), 1e-6f)
    }

    @Test
    fun secureDecodePutsSoftwareCodecsFirstKeepingOrder() {
        val codecs = listOf("c2.qti.avc.decoder", "c2.android.avc.decoder", "c2.exynos.avc", "OMX.google.h264.decoder")
            .map { NamedCodec(it) }
        // c2.android and OMX.google come first in their original order, then the other two in
        // theirs. When the flag is false, the very same list instance is returned.
        assertEquals(listOf(1, 3, 0, 2).map { codecs[it] }, CodecOrder.INSTANCE.order(codecs, true))
        assertSame(codecs, CodecOrder.INSTANCE.order(codecs, false))
    }

    @Test
    fun contrastSurfaceUpscalesWithinTheBoxAndPixelLimit() {
        val size = VideoSurfaceSize.INSTANCE
        // 1080p video in a 4K box gets a 3840x2160 buffer.
        assertEquals(VideoSurfaceBuffer(3840, 2160), size.forContrast(true, 1920, 1080, 1920, 1080, 3840, 2160))
        // A portrait box report is turned to the view's orientation.
        assertEquals(VideoSurfaceBuffer(3840, 2160), size.forContrast(true, 1920, 1080, 1920, 1080, 2160, 3840))
        // When the box is no larger than the video there is nothing to upscale, so the result is
        // null.
        assertNull(size.forContrast(true, 1920, 1080, 1920, 1080, 1920, 1080))
        assertNull(size.forContrast(false, 960, 540, 1920, 1080, 3840, 2160))
        // A zero video dimension gives null.
        assertNull(size.forContrast(true, 0, 540, 1920, 1080, 3840, 2160))
    }

    @Test
    fun audioTrackBufferDoublesUpToACapAlignedToFrames() {
        val buffer = AudioTrackBuffer.INSTANCE
        // The requested 4000 bytes are doubled to 8000.
        assertEquals(8_000, buffer.sized(4_000, 4))
        // Doubling 1048576 would exceed the cap; the result is 1048576 + 262144 = 1310720.
        assertEquals(1_048_576 + 262_144, buffer.sized(1_048_576, 4))
        // 4001 doubles to 8002, which is aligned down to 8000, a multiple of the 4-byte frame.
        assertEquals(8_000, buffer.sized(4_001, 4))
        // A size below one 16-byte frame comes back unchanged, as does zero below.
        assertEquals(5, buffer.sized(5, 16))
        assertEquals(0, buffer.sized(0, 4))
    }

    @Test
    fun cadenceReportsWindowsOfTwoToFiveSecondsFromOneCounterSet() {
        val window = VideoCadenceWindow()
        val counters = Any()
        // The first sample only starts the window.
        assertNull(window.sample(counters, 1_000L, 0L, 0L, true))
        assertNull(window.sample(counters, 2_000L, 25L, 0L, true))
        // 2500 ms after the start, with 60 frames and 2 drops counted from zero, the report is
        // VideoCadence(60, 2, 2500).
        assertEquals(VideoCadence(60L, 2L, 2_500L), window.sample(counters, 3_500L, 60L, 2L, true))
        // A different counter object restarts the window and gives no report.
        assertNull(window.sample(Any(), 6_000L, 120L, 2L, true))
        assertNull(window.sample(counters, 7_000L, 130L, 2L, true))
        // 6000 ms since the last start is longer than five seconds, so nothing is reported.
        assertNull(window.sample(counters, 13_000L, 300L, 2L, true))
        // The second counter went down from 2 to 1, so this window is not reported.
        assertNull(window.sample(counters, 15_500L, 360L, 1L, true))
        // With the last flag false, nothing is reported.
        assertNull(window.sample(counters, 18_000L, 420L, 1L, false))
        assertNull(window.sample(counters, 20_000L, 470L, 1L, true))
        // 20000 to 22000 ms: 520 - 470 = 50 frames, 1 - 1 = 0 drops, 2000 ms.
        assertEquals(VideoCadence(50L, 0L, 2_000L), window.sample(counters, 22_000L, 520L, 1L, true))
    }
}
