/*
 * Checks the video rules under Robolectric: decoder fallback order and error classification,
 * frame-rate matching, video and spoken-language track choice, held-frame hiding and blank
 * detection, the frame-copy gate, and the HDR-to-SDR request added by ToneMapCodecFactory. The
 * rule objects are called directly with plain values. The last test instead builds a real Media3
 * decoder configuration and checks the key the factory writes into its MediaFormat.
 * HeldFrame.legacy is global and is switched off after every test.
 */
package com.renrelix.native_video_player.logic

import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import com.renrelix.native_video_player.ToneMapCodecFactory
import com.renrelix.native_video_player.logic.VideoEngine.AUTO
import com.renrelix.native_video_player.logic.VideoEngine.FFMPEG
import com.renrelix.native_video_player.logic.VideoEngine.HARDWARE
import com.renrelix.native_video_player.logic.VideoEngine.SOFTWARE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoRulesTest {
    @After
    fun plainHold() {
        // The legacy flag shortens the hide threshold and would affect later tests.
        HeldFrame.legacy = false
    }

    @Test
    fun fallbackGoesHardwareSoftwareFfmpegThenGivesUp() {
        val decode = PictureSignal.DECODE
        // A hardware decode error reopens with SOFTWARE without giving up.
        assertEquals(DecoderFallback.Decision(true, false, SOFTWARE), DecoderFallback.next(HARDWARE, decode, true, emptySet()))
        // Black or frozen software output, with hardware already tried, moves on to FFMPEG.
        assertEquals(FFMPEG, DecoderFallback.next(SOFTWARE, PictureSignal.BLACK_OR_FROZEN, true, setOf(HARDWARE)).engine)
        // With the third argument false there is no FFmpeg step, so software failing ends the
        // chain.
        assertTrue(DecoderFallback.next(SOFTWARE, decode, false, setOf(HARDWARE)).giveUp)
        // AUTO decodes as HARDWARE does, so it moves on to SOFTWARE and counts as tried hardware.
        assertEquals(SOFTWARE, DecoderFallback.next(AUTO, decode, false, emptySet()).engine)
        assertTrue(DecoderFallback.next(SOFTWARE, decode, false, setOf(AUTO)).giveUp)
        // Network errors are not blamed on the decoder: nothing is reopened and the chain does not
        // give up.
        val network = DecoderFallback.next(HARDWARE, PictureSignal.NETWORK, true, emptySet())
        assertFalse(network.reopen || network.giveUp)
        // Wire names are trimmed and matched without regard to case; null falls back to HARDWARE.
        assertEquals(FFMPEG, VideoEngine.fromWire(" FFmpeg "))
        assertEquals(HARDWARE, VideoEngine.fromWire(null))
    }

    @Test
    fun errorsAreClassifiedByCodeAndRenderer() {
        // The same kind of code is read as a video decode error for the video renderer and as an
        // audio error for an audio renderer.
        assertEquals(PictureSignal.DECODE, DecoderFallback.classify(PlaybackException.ERROR_CODE_DECODING_FAILED, "MediaCodecVideoRenderer"))
        assertEquals(PictureSignal.AUDIO, DecoderFallback.classify(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, "FfmpegAudioRenderer"))
        assertEquals(PictureSignal.AUDIO, DecoderFallback.classify(PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED, null))
        assertEquals(PictureSignal.NETWORK, DecoderFallback.classify(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, null))
        assertEquals(PictureSignal.NETWORK, DecoderFallback.classify(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, null))
        assertEquals(PictureSignal.OTHER, DecoderFallback.classify(PlaybackException.ERROR_CODE_DRM_UNSPECIFIED, null))
    }

    @Test
    fun frameRateMatchKeepsResolutionAndPrefersExactRates() {
        val modes = listOf(
            DisplayModeOption(1, 60f, 1920, 1080),
            DisplayModeOption(2, 50f, 1920, 1080),
            DisplayModeOption(3, 24f, 3840, 2160),
            DisplayModeOption(4, 23.976f, 1920, 1080),
            DisplayModeOption(5, 24f, 1920, 1080),
        )
        val match = FrameRateMatch.INSTANCE
        // 24 Hz is tried before 23.976 Hz, at the current resolution only; already on 60 Hz, 59.94 stays.
        assertEquals(5, match.pick(true, 23.976f, modes, 1)?.id)
        // 25 fps has no exact mode, so its double, the 50 Hz mode, is chosen.
        assertEquals(2, match.pick(true, 25f, modes, 1)?.id)
        assertNull(match.pick(true, 59.94f, modes, 1))
        // Matching switched off gives null.
        assertNull(match.pick(false, 24f, modes, 1))
        // No mode suits 8 fps.
        assertNull(match.pick(true, 8f, modes, 1))
        // An unknown current mode id gives null.
        assertNull(match.pick(true, 24f, modes, 99))
    }

    /**
     * Candidate with a 16:9 width, 25 fps and AVC; only height, bitrate and the two flags vary.
     */
    private fun video(group: Int, height: Int, bitrate: Int, selected: Boolean = false, adaptive: Boolean = false) =
        VideoCandidate(group, 0, height * 16 / 9, height, bitrate, 25f, "video/avc", selected, adaptive)

    @Test
    fun videoChoiceTakesTheTallestTrackTheScreenAndBandwidthAllow() {
        val uhd = video(0, 2160, 15_000_000)
        val fhd = video(1, 1080, 6_000_000)
        val hd = video(2, 720, 3_000_000, selected = true)
        val all = listOf(uhd, fhd, hd)
        // 10 Mbps rules out the 15 Mbps UHD track, and a 1080 screen allows FHD.
        assertEquals(fhd, VideoTrackChoice.pick(all, 10_000_000L, 1080))
        // Bandwidth 0 sets no limit, so the 2160 screen gets UHD.
        assertEquals(uhd, VideoTrackChoice.pick(all, 0L, 2160))
        // Nothing affordable: the lightest wins, and it is already selected.
        assertNull(VideoTrackChoice.pick(all, 3_500_000L, 1080))
        // When an adaptive track is present no single track is picked.
        assertNull(VideoTrackChoice.pick(listOf(fhd, video(3, 720, 1, adaptive = true)), 0L, 1080))
        // With the second argument at 1000 the estimate is not used, so the result is 0.
        assertEquals(0L, VideoTrackChoice.bandwidthForChoice(9_000_000L, 1_000L))
        assertEquals(9_000_000L, VideoTrackChoice.bandwidthForChoice(9_000_000L, 1_000_000L))
        // The smaller of the two sides is the landscape height; when both are 0 the fallback is
        // returned.
        assertEquals(1080, VideoTrackChoice.landscapeDisplayHeight(1080, 1920, 5))
        assertEquals(5, VideoTrackChoice.landscapeDisplayHeight(0, 0, 5))
    }

    @Test
    fun spokenChoicePrefersTheLanguageThenTheMainTrack() {
        val en = SpokenCandidate(0, 0, "en", null, 2, true, C.ROLE_FLAG_MAIN)
        val frDescribed = SpokenCandidate(1, 0, "fra", null, 2, false, C.ROLE_FLAG_DESCRIBES_VIDEO)
        val fr = SpokenCandidate(2, 0, "fr", null, 6, false, 0)
        val all = listOf(en, frDescribed, fr)
        // "fre" matches both "fra" and "fr". The described-video track loses to the plain French
        // one.
        assertEquals(fr, SpokenTrackChoice.pick(all, "fre"))
        assertNull(SpokenTrackChoice.pick(all, null))
        assertNull(SpokenTrackChoice.pick(all, "de"))
        // The only track is in another language, so nothing is chosen.
        assertNull(SpokenTrackChoice.pick(listOf(fr), "en"))
    }

    @Test
    fun heldFrameHidesAfterNewFramesAndBlankCopiesAreSeen() {
        // The held frame hides only after three new frames. Legacy mode hides after one.
        assertFalse(HeldFrame.shouldHide(true, 2))
        assertTrue(HeldFrame.shouldHide(true, 3))
        assertFalse(HeldFrame.shouldHide(false, 30))
        HeldFrame.legacy = true
        assertTrue(HeldFrame.shouldHide(true, 1))
        // Pure white is luma 255, black is 0.
        assertEquals(255, HeldFrame.luma(0xFFFFFFFF.toInt()))
        assertEquals(0, HeldFrame.luma(0xFF000000.toInt()))
        assertTrue(HeldFrame.looksBlank(IntArray(0)))
        // Too few samples and a narrow spread both count as blank; the wide ramp below does not.
        assertTrue(HeldFrame.looksBlank(intArrayOf(10, 20, 3)))
        assertTrue(HeldFrame.looksBlank(IntArray(64) { 128 + it % 4 }))
        assertFalse(HeldFrame.looksBlank(IntArray(64) { it * 3 }))
    }

    @Test
    fun frameCopyIsKeptOnlyForTheSessionItWasTakenFor() {
        val gate = FrameCopyGate()
        // begin gives a ticket; a second begin while it is in flight gets null.
        val ticket = gate.begin(1, "u")!!
        assertNull(gate.begin(1, "u"))
        // The copy was taken for session 1 but finishes in session 2, so the current frame is
        // refreshed instead; the gate is then free.
        assertEquals(FrameCopyGate.Completion.REFRESH_CURRENT, gate.finish(ticket, 2, "u", true))
        assertFalse(gate.inFlight)
        // Finishing the same ticket a second time is discarded.
        assertSame(FrameCopyGate.Completion.DISCARD, gate.finish(ticket, 2, "u", true))
        assertEquals(FrameCopyGate.Completion.KEEP, gate.finish(gate.begin(2, "u")!!, 2, "u", true))
        // With the last argument false, even a matching session discards the copy.
        assertEquals(FrameCopyGate.Completion.DISCARD, gate.finish(gate.begin(2, "u")!!, 2, "u", false))
        // No URL means no copy can begin.
        assertNull(gate.begin(2, null))
    }

    @Test
    fun onlyHdrVideoAsksTheDecoderForSdr() {
        // SDR is requested from API 31 on; at 30 it is not.
        assertTrue(HdrToneMap.INSTANCE.requestSdr(true, 31, true))
        assertFalse(HdrToneMap.INSTANCE.requestSdr(true, 30, true))
        // Builds an HEVC decoder configuration with the given colour info and passes it through
        // the factory. The wrapped factory returns null, so only the change to the format is
        // checked.
        fun requested(color: ColorInfo?): Boolean {
            val format = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H265).setColorInfo(color).build()
            val codec = MediaCodecInfo.newInstance("c", MimeTypes.VIDEO_H265, MimeTypes.VIDEO_H265, null, false, false, false, false, false)
            val configuration = MediaCodecAdapter.Configuration.createForVideoDecoding(codec, MediaFormat(), format, null, null)
            ToneMapCodecFactory(MediaCodecAdapter.Factory { null }).createAdapter(configuration)
            return configuration.mediaFormat.containsKey("color-transfer-request")
        }
        // A PQ (ST 2084) transfer gets the request; SDR BT.709 or missing colour info does not.
        assertTrue(requested(ColorInfo.Builder().setColorTransfer(C.COLOR_TRANSFER_ST2084).build()))
        assertFalse(requested(ColorInfo.SDR_BT709_LIMITED))
        assertFalse(requested(null))
    }
}
