/*
 * Drives the player's native view through its Flutter method channel under Robolectric, the way
 * the Dart side would, and checks the calls the view sends back. Shadow classes supply what
 * Robolectric lacks: a SurfaceView holder with a real Surface, a PixelCopy that returns a picture,
 * and an AudioTrack whose head advances with wall time. Media builds WAV and Matroska files at run
 * time for the tests to open. Each test starts from a freshly created activity and view 1. Each
 * test ends by disposing the view and setting the shared static switches back to false. The player
 * thread runs in real time while the main looper runs on a fake clock, so tests wait with until(),
 * which steps both.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.example.tv_king.MainActivity
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.HeldFrame
import com.renrelix.native_video_player.logic.HybridHdr
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSurfaceView
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/** Robolectric's SurfaceView holder has no frame and no surface; a real one has a surface and starts with an empty frame. */
@Implements(SurfaceView::class)
class FramedSurfaceView : ShadowSurfaceView() {
    /**
     * One holder serves every getHolder call, so the view always sees the same Surface.
     */
    private val framed = object : FakeSurfaceHolder() {
        override fun getSurfaceFrame() = Rect()
        // Created once, so repeated getSurface calls return the same object.
        private val surface = Surface(SurfaceTexture(0))
        override fun getSurface() = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = framed
}

/** Robolectric's PixelCopy draws the SurfaceView, which holds none of the video; this copy has a picture in it, as a decoded frame would. */
@Implements(PixelCopy::class)
class PicturePixelCopy {
    companion object {
        @JvmStatic @Implementation
        fun request(source: SurfaceView, dest: Bitmap, listener: PixelCopy.OnPixelCopyFinishedListener, handler: Handler) {
            // Red follows the column (x modulo width) while green and blue stay fixed, so the
            // copied bitmap is not a single flat colour.
            dest.setPixels(IntArray(dest.width * dest.height) { Color.rgb(it % dest.width, 90, 160) }, 0, dest.width, 0, 0, dest.width, dest.height)
            // Posted rather than called directly, so the result arrives only when the handler's
            // looper runs, as with a real copy.
            handler.post { listener.onPixelCopyFinished(PixelCopy.SUCCESS) }
        }
    }
}

/** Robolectric's AudioTrack plays all it is given at once; this one plays it in real time, as the player's clock expects. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    /**
     * Needed for the sample rate when converting milliseconds to frames.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * Play time already completed in earlier runs between pauses.
     */
    private var playedMs = 0L
    /**
     * Wall-clock millisecond at which the current run began, or -1 while not playing.
     */
    private var since = -1L

    /**
     * Completed time plus the running stretch. For example, 300 ms played before a pause plus 200
     * ms since play gives 500.
     */
    private fun clockMs() = playedMs + if (since < 0) 0 else System.nanoTime() / 1_000_000 - since

    @Implementation
    override fun play() = super.play().also { if (since < 0) since = System.nanoTime() / 1_000_000 }

    @Implementation
    protected fun native_pause() { playedMs = clockMs(); since = -1 }

    @Implementation
    protected fun native_stop() = native_pause()

    @Implementation
    override fun flush() = super.flush().also { playedMs = 0; if (since >= 0) since = System.nanoTime() / 1_000_000 }

    @Implementation
    override fun getPlaybackHeadPosition() = minOf(super.getPlaybackHeadPosition().toLong(), clockMs() * track.sampleRate / 1000).toInt()
}

/** Media written at run time: a PCM WAV, and a Matroska file with two PCM tracks, subtitles and optionally VP8 video. */
object Media {
    /**
     * Concatenates arrays in order.
     */
    private fun cat(vararg b: ByteArray) = b.fold(ByteArray(0)) { a, x -> a + x }
    /**
     * Writes the low n bytes of v, least significant first.
     */
    private fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
    /**
     * Writes all eight bytes of v, most significant first.
     */
    private fun be(v: Long) = ByteArray(8) { (v shr (56 - 8 * it)).toByte() }
    /**
     * The element's bytes are its ID with leading zero bytes dropped, then a 1 byte, then the body
     * size as seven big-endian bytes, then the body. Every size field is therefore eight bytes
     * long, whatever the size.
     */
    private fun el(id: Int, vararg body: ByteArray) = cat(*body).let {
        cat(be(id.toLong()).dropWhile { b -> b == 0.toByte() }.toByteArray(), byteArrayOf(1), be(it.size.toLong()).copyOfRange(1, 8), it)
    }
    /**
     * Integer element whose value always takes the full eight bytes.
     */
    private fun u(id: Int, v: Long) = el(id, be(v))
    /**
     * String element holding the UTF-8 bytes of v with no terminator.
     */
    private fun s(id: Int, v: String) = el(id, v.toByteArray())
    /**
     * The temp file is deleted when the JVM exits, and the player is given its file: URI string.
     */
    private fun file(ext: String, bytes: ByteArray) =
        File.createTempFile("media", ext).apply { deleteOnExit(); writeBytes(bytes) }.toURI().toString()

    /** 8 kHz mono 16-bit 440 Hz tone. */
    fun wav(seconds: Int): String {
        // Two bytes per sample at 8000 samples a second gives 16000 bytes a second. Byte i belongs
        // to sample i/2: an even i keeps the sample's low byte and an odd i its high byte, which
        // makes the samples little-endian 16-bit.
        val data = ByteArray(seconds * 16000) { i -> (Math.sin(i / 2 * 0.3456) * 8000).toInt().shr(8 * (i % 2)).toByte() }
        // The RIFF size is the data plus the 36 header bytes that follow it, and the fmt chunk
        // says PCM, one channel, 8000 Hz, 16000 bytes a second, 2-byte blocks and 16 bits.
        return file(".wav", cat("RIFF".toByteArray(), le(36 + data.size, 4), "WAVEfmt ".toByteArray(), le(16, 4), le(1, 2), le(1, 2),
            le(8000, 4), le(16000, 4), le(2, 2), le(16, 2), "data".toByteArray(), le(data.size, 4), data))
    }

    /** Tracks fre (1), eng (2) audio, eng text (3), VP8 video (4); ten one-second clusters, one cue at 0. */
    fun mkv(video: Boolean): String {
        // Builds one PCM track entry for track n in language lang. Both audio tracks get identical
        // settings.
        fun audio(n: Long, lang: String) = el(0xAE, u(0xD7, n), u(0x73C5, n), u(0x83, 2), s(0x86, "A_PCM/INT/LIT"), s(0x22B59C, lang),
            el(0xE1, el(0xB5, be(8000.0.toRawBits())), u(0x9F, 1), u(0x6264, 16)))
        // The video entry is added only when video is true. Otherwise an empty array keeps the
        // track list at three entries.
        val tracks = cat(audio(1, "fre"), audio(2, "eng"), el(0xAE, u(0xD7, 3), u(0x73C5, 3), u(0x83, 0x11), s(0x86, "S_TEXT/UTF8"), s(0x22B59C, "eng")),
            if (video) el(0xAE, u(0xD7, 4), u(0x73C5, 4), u(0x83, 1), s(0x86, "V_VP8"), el(0xE0, u(0xB0, 320), u(0xBA, 240))) else ByteArray(0))
        // One second of samples for each audio track. Low bytes are zero and high bytes switch
        // between 0 and 40 every four samples.
        val pcm = ByteArray(16000) { if (it % 2 == 1) ((it / 8) % 2 * 40).toByte() else 0 }
        // The track number is OR-ed into the first byte of the block header.
        fun block(track: Int, data: ByteArray) = el(0xA3, byteArrayOf((0x80 or track).toByte(), 0, 0, 0x80.toByte()), data)
        // Cluster c starts at c × 1000. It carries one second of each audio track and, if video is
        // requested, a 32-byte zero frame. Only cluster 0 also carries the "Bonjour" subtitle
        // block, for track 3.
        val clusters = (0..9).map { c ->
            el(0x1F43B675, u(0xE7, c * 1000L), block(1, pcm), block(2, pcm), if (video) block(4, ByteArray(32)) else ByteArray(0),
                if (c == 0) el(0xA0, el(0xA1, byteArrayOf(0x83.toByte(), 0, 0, 0), "Bonjour".toByteArray()), u(0x9B, 800)) else ByteArray(0))
        }
        // The file is a header element followed by one segment holding the info, the track list
        // and the ten clusters.
        return file(".mkv", cat(el(0x1A45DFA3, u(0x4286, 1), u(0x42F7, 1), u(0x42F2, 4), u(0x42F3, 8), s(0x4282, "matroska"), u(0x4287, 4), u(0x4285, 2)),
            el(0x18538067, el(0x1549A966, u(0x2AD7B1, 1_000_000), el(0x4489, be(10_000.0.toRawBits()))), el(0x1654AE6B, tracks), *clusters.toTypedArray())))
    }
}

/** MainActivity under Robolectric with view 1 created from the Dart side, as the app does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FramedSurfaceView::class, PacedAudioTrack::class])
class NativeVideoViewTest {
    /**
     * Recreated for each test in start and torn down in stop.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * The engine's messenger. Both the calls the test sends and the calls the view sends back are
     * read from it.
     */
    private lateinit var dart: BinaryMessenger
    /**
     * The view instance created by the registry, used where a test inspects the view's state
     * directly.
     */
    private lateinit var view: NativeVideoView
    /**
     * Channel of view 1. The id matches the one passed to create in start.
     */
    private val ch = "native_video_player/1"

    @Before
    fun start() {
        // setup() takes the activity through create, start and resume, so its Flutter engine
        // exists.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = controller.get().flutterEngine!!
        dart = engine.dartExecutor.binaryMessenger
        // Created through the platform view registry, so the view is wired to its channel the same
        // way the app does it.
        view = engine.platformViewRegistry.create("native_video_player/view", 1, null) as NativeVideoView
    }

    @After
    fun stop() {
        // Disposed before the activity is destroyed, so the player lets go of its resources first.
        dart.call(ch, "dispose", null)
        controller.pause().stop().destroy()
        // These switches live on shared objects and outlive a single test, so each one is set back
        // to false here to keep it from affecting the next test.
        AudioFixes.androidFocus = false; AudioFixes.preferPlatformAac = false; AudioFixes.immediateHandoff = false
        AudioFixes.output48k = false; AudioFixes.keepFfmpeg = false; AudioFixes.probe = false
        AacRoute.sessionWide = false; HybridHdr.manual = false; HybridHdr.autoOff = false
        HeldFrame.legacy = false; AppForeground.flutterOnly = false
    }

    /**
     * idle(0) runs main-looper work that is already due, so the results of the call are visible on
     * return.
     */
    private fun call(method: String, args: Any? = null) = dart.call(ch, method, args).also { idle(0) }
    /**
     * Uses the method name as the assertion message, so a failure names the call that did not
     * succeed.
     */
    private fun ok(method: String, args: Any? = null) = assertEquals(method, "success", call(method, args).kind)
    /**
     * Moves the fake main-looper clock forward by ms and runs every task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Arguments of each call named name that the view sent on the channel, oldest first.
     */
    private fun events(name: String) = dart.invoked(ch).filter { it.method == name }.map { it.arguments }
    private fun diag() = events("audioDiag").map { "$it" }

    /** The audio diagnostics [method] sends while it runs, before any posted work. */
    private fun diagOf(method: String, args: Any?): List<String> {
        // Only diagnostics that come after this count are returned.
        val n = diag().size
        // Called without idle(), so posted work has not run when the list is read.
        assertEquals(method, "success", dart.call(ch, method, args).kind)
        return diag().drop(n)
    }

    /** Lets playback time pass (fake clock steps, the player thread runs in real time) until [cond] holds. */
    private fun until(what: String, step: Long = 20, cond: () -> Boolean) {
        // Deadline in wall time, because the player thread does not follow the fake clock.
        val end = System.currentTimeMillis() + 8000
        while (!cond()) {
            // On timeout the message shows the last 25 calls other than position, each cut to 200
            // characters.
            val last = dart.invoked(ch).filter { it.method != "position" }.takeLast(25).map { "${it.method} ${"${it.arguments}".take(200)}" }
            assertTrue("timed out waiting for $what: $last", System.currentTimeMillis() < end)
            idle(step)
            // The short real sleep lets the player thread make progress between fake-clock steps.
            Thread.sleep(2)
        }
    }

    /** A VP8 decoder, test.vp8, that runs [codec]. */
    private fun vp8Decoder(codec: ShadowMediaCodec.CodecConfig.Codec) {
        // Registers a non-encoder VP8 codec up to 1920×1080 with one profile and level and
        // flexible YUV output, so the player can find test.vp8 when it looks for a decoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.vp8").setIsEncoder(false).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", 1920, 1080))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = 1; level = 1 }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // Gives test.vp8 64-byte input and output buffers, with codec doing the decoding.
        ShadowMediaCodec.addDecoder("test.vp8", ShadowMediaCodec.CodecConfig(64, 64, codec))
    }

    /**
     * Opens url as VOD and returns once the latest playing event is true.
     */
    private fun open(url: String, epoch: Int, startMs: Int = 0) {
        ok("setUrl", mapOf("url" to url, "epoch" to epoch, "vod" to true, "startMs" to startMs))
        until("playing") { events("playing").lastOrNull() == true }
    }

    @Test
    fun openPlayPauseSeek() {
        // A setUrl call with no url is refused with the no_url error code.
        assertEquals("no_url", call("setUrl", mapOf("epoch" to 1)).code)
        open(Media.wav(30), epoch = 3, startMs = 1000)
        // The epoch sent with setUrl is acknowledged once and unchanged.
        assertEquals(listOf(3), events("ack"))
        assertEquals(listOf(mapOf("type" to "audio", "group" to 0, "index" to 0, "language" to null, "label" to null,
            "channels" to 1, "selected" to true, "roleFlags" to 0)), events("tracks").last())
        until("duration") { events("duration") == listOf(30_000L) }
        until("position") { events("position").isNotEmpty() }
        // Playback starts from startMs, so the first reported position is at least 1000.
        assertTrue((events("position").first() as Long) >= 1000)
        ok("pause")
        until("paused") { events("playing").last() == false }
        ok("seekTo", mapOf("ms" to 2500))
        // A seek while paused reports the new position at once, without waiting for playback.
        assertEquals(2500L, events("position").last())
        ok("play")
        until("playing again") { events("playing").last() == true }
        ok("seekTo", mapOf("ms" to 99_000))
        // A seek past the end is reported at the 30 s duration, and playback then ends.
        assertEquals(30_000L, events("position").last())
        until("ended") { events("ended").isNotEmpty() }
    }

    @Test
    fun tracksSelectAndDisableText() {
        open(Media.mkv(false), epoch = 1)
        until("cue") { "Bonjour" in events("cues") }
        @Suppress("UNCHECKED_CAST")
        fun tracks() = (events("tracks").last() as List<Map<String, Any?>>).map { "${it["type"]} ${it["group"]} ${it["language"]} ${it["selected"]}" }
        // The file's three-letter language codes are reported as two-letter ones. Each track gets
        // its own group (0, 1, 2). The English audio starts selected.
        assertEquals(listOf("audio 0 fr false", "audio 1 en true", "text 2 en true"), tracks())
        ok("selectTrack", mapOf("group" to 0, "index" to 0))
        until("fr selected") { tracks() == listOf("audio 0 fr true", "audio 1 en false", "text 2 en true") }
        // Group 7 does not exist.
        assertEquals("bad_track", call("selectTrack", mapOf("group" to 7, "index" to 0)).code)
        // Group 2 exists but has only index 0.
        assertEquals("bad_track", call("selectTrack", mapOf("group" to 2, "index" to 1)).code)
        ok("disableText")
        // The current cue is cleared straight away by sending an empty string.
        assertEquals("", events("cues").last())
        until("text off") { tracks() == listOf("audio 0 fr true", "audio 1 en false", "text 2 en false") }
    }

    @Test
    fun engineWireNamesDecoderFallbackAndReconnect() {
        ok("setEngine", "ffmpeg")
        // ffmpeg is refused and the view stays on hardware, reporting the refused name.
        assertEquals(mapOf("name" to "hardware", "ffmpegVideo" to false, "rejected" to "ffmpeg"), events("engine").single())
        ok("setEngine", "software")
        assertEquals(mapOf("name" to "software", "ffmpegVideo" to false), events("engine").last())
        // Changing engine with nothing open does not ask for a reopen.
        assertTrue(events("reopen").isEmpty())
        // A VP8 decoder that fails to configure: software, then hardware, then nothing left.
        vp8Decoder(object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(i: ByteBuffer, o: ByteBuffer) {}
            // Configuring throws on every attempt, so each engine fails in turn.
            override fun onConfigured(f: MediaFormat, s: Surface?, c: MediaCrypto?, flags: Int) = throw IllegalStateException("broken")
        })
        ok("setUrl", mapOf("url" to Media.mkv(true), "epoch" to 1, "vod" to true))
        until("engines exhausted") { events("engineExhausted").isNotEmpty() }
        assertEquals(listOf("hardware"), events("engineExhausted"))
        // The first engine event came from the setEngine calls above. The fallbacks follow it in
        // order.
        assertEquals(listOf("software", "hardware"), events("engine").drop(1).map { (it as Map<*, *>)["name"] })
        assertEquals(1, events("reopen").size)
        assertTrue(events("error").isEmpty())
        // A missing live file: eight delayed retries through the reconnect gate, then the error.
        ok("setUrl", mapOf("url" to "file:///nonexistent/live.ts", "epoch" to 2, "vod" to false))
        until("error", step = 250) { events("error").isNotEmpty() }
        // Eight of the reconnecting events are true.
        assertEquals(8, events("reconnecting").count { it == true })
        // Nine acknowledgements of epoch 2: the first open plus one for each of the eight retries.
        assertEquals(9, events("ack").count { it == 2 })
    }

    @Test
    fun audioOptionsReachTheChainAndFlutter() {
        open(Media.wav(30), epoch = 1)
        // The chain must hold exactly one ClearVoiceProcessor, and it is kept to watch its state.
        val voice = view.audioChain.audioProcessors.filterIsInstance<ClearVoiceProcessor>().single()
        assertFalse(voice.isActive)
        ok("setClearVoice", true)
        // The switch applies through a chain reopen, so the test waits for both the processor and
        // playback.
        until("clear voice in chain") { voice.isActive && events("playing").last() == true }
        var n = diag().size
        // diagOf returns only the lines sent synchronously, so the trial notice comes first,
        // before the reopen.
        assertTrue(diagOf("setOutput48k", true).first().startsWith("Sortie : essai 48 kHz"))
        until("48 kHz out") { diag().drop(n).any { "Sortie : 48000 Hz" in it } && events("playing").last() == true }
        n = diag().size
        assertTrue(diagOf("setAudioProbe", true).first().startsWith("Sonde : allum\u00e9e. On rouvre la cha\u00eene"))
        until("probe report") { diag().drop(n).any { "\u00c9tapes : d\u00e9codeur : son normal" in it } }
        // Turning the probe off sends a single line, and that line holds no stage report.
        assertFalse(diagOf("setAudioProbe", false).single().contains("\u00c9tapes"))
        ok("setClearVoice", false)
        until("clear voice out") { !voice.isActive && events("playing").last() == true }
        // Focus is ours (Android focus off): a transient loss pauses, the gain resumes.
        val focus = shadowOf(view.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        until("focus pause") { events("playing").last() == false }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        until("focus resume") { events("playing").last() == true }
        assertTrue(diag().containsAll(listOf("Focus audio : perdu \u2192 pause.", "Focus audio : regagn\u00e9 \u2192 reprise.")))
        // A permanent loss pauses too, and the next play asks for focus again.
        val granted = diag().count { it == "Focus audio : obtenu." }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        until("focus lost") { events("playing").last() == false }
        ok("play")
        until("focus asked again") { diag().count { it == "Focus audio : obtenu." } == granted + 1 && events("playing").last() == true }
        // Each switch is checked only for succeeding and for setting its shared flag.
        for (m in listOf("setPreferPlatformAac", "setKeepFfmpeg", "setSessionWideFallback", "setAndroidFocus", "setImmediateHandoff")) ok(m, true)
        assertTrue(AudioFixes.preferPlatformAac && AudioFixes.keepFfmpeg && AacRoute.sessionWide && AudioFixes.androidFocus && AudioFixes.immediateHandoff)
        // silence stops playback, so playing goes false.
        ok("silence")
        until("silenced") { events("playing").last() == false }
    }

    @Test
    fun pictureOptionsFallBackWithoutGpu() {
        open(Media.wav(30), epoch = 1)
        // The call answers true, meaning the request was taken, even though the effect is not
        // applied later.
        assertEquals(true, call("setContrast", true).value)
        // No GL surface ever becomes ready here: the reopen gives up the contrast pipeline after 800 ms.
        until("surface fallback") { events("contrastReason").last() == "surface" }
        // Requested but not applied, with the reason given as surface.
        assertEquals(mapOf("ffmpegVideo" to false, "engine" to "hardware", "contrastHardware" to false, "contrastRequested" to true,
            "contrastApplied" to false, "contrastReason" to "surface"), events("imageCaps").last())
        until("playing direct") { events("playing").last() == true }
        for (m in listOf("setHdrCompat", "setHybridHdrOff", "setLegacyHoldFrame", "setFrameRateMatch")) ok(m, true)
        assertTrue(HybridHdr.manual && HybridHdr.autoOff && HeldFrame.legacy)
        // No video frame rate is known, so no display mode is asked for.
        assertEquals(0, controller.get().window.attributes.preferredDisplayModeId)
        ok("setFrameRateMatch", false)
    }

    @Test
    fun backgroundAndCastReleaseAndReopen() {
        open(Media.wav(30), epoch = 1, startMs = 5000)
        // With the Flutter-only background switch off, this suspend leaves playback running.
        ok("suspend")
        assertEquals(true, events("playing").last())
        ok("setBackgroundFlutterOnly", true)
        ok("suspend")
        until("suspended") { events("playing").last() == false }
        assertTrue("Arri\u00e8re-plan : lecture arr\u00eat\u00e9e, d\u00e9codeur et sortie son rendus, focus rendu." in diag())
        ok("resume")
        until("resumed") { events("playing").last() == true }
        // The resume reopens the VOD at the 5 s start position.
        assertTrue("Reprise : VOD \u00e0 5 s." in diag())
        ok("suspendForCast")
        until("cast") { events("playing").last() == false }
        ok("setUrl", mapOf("url" to Media.wav(30), "epoch" to 2, "vod" to true))
        // During a cast, setUrl is accepted but epoch 2 is not acknowledged.
        assertTrue(2 !in events("ack"))
        ok("play")
        assertTrue(2 !in events("ack"))
        ok("resumeAfterCast")
        // Ending the cast opens the URL stored during the cast, acknowledges epoch 2 and plays.
        until("reopened for cast end") { events("ack").last() == 2 && events("playing").last() == true }
    }

    @Test
    @Config(shadows = [PicturePixelCopy::class])
    fun heldFrameWaitsForNewFramesUnlessLegacy() {
        // A decoder that does nothing with its buffers. It lets frames flow without producing any
        // image data.
        vp8Decoder { _, _ -> }
        val url = Media.mkv(true)
        open(url, epoch = 1)
        fun reopen(epoch: Int): List<String> {
            // Waits until a frame has been shown and playback is past 1.5 s, so the reopen has a
            // picture to hold.
            until("a frame is held", step = 5) { events("firstFrame").isNotEmpty() && (events("position").lastOrNull() as Long? ?: 0) >= 1500 }
            // Only calls made after this point count for this reopen.
            val n = dart.invoked(ch).size
            ok("setUrl", mapOf("url" to url, "epoch" to epoch, "vod" to true))
            until("held frame down", step = 5) { dart.invoked(ch).drop(n).any { it.method == "holdFrame" && it.arguments == false } }
            // What the user sees from the reopen to the held frame going.
            return dart.invoked(ch).drop(n).filter { it.method in setOf("holdFrame", "firstFrame") }.map { "${it.method} ${it.arguments}" }
        }
        // Off: the held frame outlives the first new frame and goes with the FRAMES_TO_HIDE-th, at 2 s (one a second here).
        assertEquals(listOf("holdFrame true", "firstFrame null", "holdFrame false"), reopen(2))
        // Frames arrive one a second here, so the held frame should go near the 2 s mark. The
        // accepted window is 1900 to 2999 ms.
        assertTrue("${events("position").last()}", events("position").last() as Long in 1900L until 3000L)
        ok("setLegacyHoldFrame", true)
        // In legacy mode the held frame goes before the first new frame is reported.
        assertEquals(listOf("holdFrame true", "holdFrame false", "firstFrame null"), reopen(3))
    }

    @Test
    fun disposeAnswersOnceReleased() {
        open(Media.wav(30), epoch = 1)
        // zoom is not a method the view handles.
        assertEquals("notImplemented", call("zoom").kind)
        // Called directly, without idle(), so the answer comes before any posted work runs.
        assertEquals("success", dart.call(ch, "dispose", null).kind)
        assertTrue(view.released)
        val before = dart.invoked(ch).size
        // Once released, the view answers play with missing.
        assertEquals("missing", call("play").kind)
        idle(2000)
        // Two seconds of fake time after release send nothing more on the channel.
        assertEquals(before, dart.invoked(ch).size)
    }
}
