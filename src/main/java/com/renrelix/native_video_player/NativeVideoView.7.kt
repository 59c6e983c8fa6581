package com.renrelix.native_video_player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.Format
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.DecoderFallback
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.GlSurfaceGate
import com.renrelix.native_video_player.logic.PictureSignal
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoEngine
import com.renrelix.native_video_player.logic.VideoSurfaceBuffer
import com.renrelix.native_video_player.logic.VideoSurfaceSize

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.util.HashSet
import java.util.concurrent.atomic.AtomicInteger

@UnstableApi
class NativeVideoView(
    context: Context,
    messenger: BinaryMessenger,
    id: Int,
    creationParams: Map<String, Any?>?
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    companion object {
        /**
         * Shared by every view in the process, so at most one player key is recorded as the owner
         * of the exclusive audio at a time.
         */
        private val owners = ExclusiveAudio()
    }

    private val appContext: Context = context.applicationContext
    private val surfaceView = SurfaceView(context)
    private val holdView = ImageView(context)
    private val root = FrameLayout(context)
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var player: ExoPlayer

    private val sessions = PlaybackSession()
    private var vodMode = false
    private val reconnect = ReconnectGate(clearance = 0)
    private var lastKnownPos = -2L
    private var prepareQueued = false
    private var openDeferred = false
    private var waitToken = 0
    private var readyThisSession = false

    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var playbackCallback: AudioManager.AudioPlaybackCallback? = null

    private var released = false

    private var contrastRequested = false

    private var contrastBypassReason: String? = null

    private var pausedByFocus = false
    private var disposeStarted = false

    private var diag = AudioSnapshot()
    @Volatile private var ffmpegAudioActive = false
    private var bytesLoaded = 0L
    private var bitrateEstimate = 0L
    private var audioChosenForSession = false
    private var videoChosenForSession = false
    private var diagLastUnderrunSentMs = 0L
    private var surfaceWaitToken = 0

    private var volumeTraceToken = 0

    private var sessionOpenedAt = 0L
    private var heldBitmap: android.graphics.Bitmap? = null
    private var framesWhenHeldShown = 0
    private var clearVoiceEnabled = false

    private var suspended = false

    private var glBound = false

    private fun showHeldFrame() {
        val bitmap = heldBitmap
        if (bitmap == null || bitmap.isRecycled) return
        holdView.setImageBitmap(bitmap)
        holdView.visibility = View.VISIBLE
        holdView.bringToFront()
        framesWhenHeldShown = renderedFrames.get()
    }

    /**
     * Starts a new session and drops the current one. Bumping the generation and every token makes
     * callbacks already posted under the old session compare unequal and do nothing.
     */
    private fun silenceForHandoff() {
        if (released) return
        pausedByFocus = false
        sessions.open()
        // Read after sessions.open() so it carries the new generation, not the old one.
        aiSessionId = sessions.generation
        contrastFallbackPosted = false
        sessionOpenedAt = SystemClock.elapsedRealtime()
        audioChosenForSession = false
        videoChosenForSession = false
        readyThisSession = false
        ffmpegAudioActive = false
        audioGate.cancel()
        openDeferred = false
        waitToken++
        prepareQueued = false
        surfaceWaitToken++
        volumeTraceToken++
        resetPictureClock()
        ffmpegWatchToken++
        cancelRetry()
        try {
            // Volume goes to zero before stop, and unmuteIfThisSession is the path that raises it
            // again. A player that is already torn down may throw here, which is ignored.
            player.volume = 0f
            player.playWhenReady = false
            player.stop()
            player.clearMediaItems()
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Swaps the held frame. The view is pointed at the new bitmap, or cleared when hidden, before
     * the old one is recycled, so it never draws a recycled bitmap.
     */
    private fun stashFrame(newBitmap: android.graphics.Bitmap?) {
        val old = heldBitmap
        heldBitmap = newBitmap
        if (holdView.visibility == View.VISIBLE) {
            holdView.setImageBitmap(newBitmap)
        } else {
            holdView.setImageDrawable(null)
        }
        // Passing the same instance again must not recycle it, hence the identity check.
        if (old != null && old !== newBitmap && !old.isRecycled) old.recycle()
    }

    private fun suspendForBackground() {
        if (released || suspended) return
        suspended = true
        // The position is kept only for VOD and only when positive. Otherwise lastKnownPos keeps
        // whatever value it already had.
        if (vodMode && player.currentPosition > 0L) {
            lastKnownPos = player.currentPosition
        }
        silenceForHandoff()
        abandonOwnFocus()
        emit(
            "audioDiag",
            if (AppForeground.flutterOnly)
                "Arri\u00e8re-plan : lecture arr\u00eat\u00e9e, d\u00e9codeur et sortie son rendus, focus rendu."
            else
                "Arr\u00eat hors app : lecture coup\u00e9e, d\u00e9codeur et AudioTrack rendus."
        )
    }

    /**
     * Returns true when the signal has been handled: reopening is refused, a switch is queued, or
     * fallback gave up. Returns false only when the caller should carry on.
     */
    private fun takeVideoFallback(signal: PictureSignal): Boolean {
        if (!AppForeground.allowsReopen()) {
            refuseReopen()
            return true
        }
        // After giving up once, this keeps returning true without trying another engine.
        if (released || videoGaveUp) return videoGaveUp
        val decision = DecoderFallback.next(videoEngine, signal, ffmpegVideoReady, triedEngines)
        if (!decision.reopen) {
            if (decision.giveUp) {
                videoGaveUp = true
                emit("engineExhausted", videoEngine.wire)
            }
            return decision.giveUp
        }
        // Only one switch may be pending. Further signals return true until the posted switch
        // runs.
        if (videoFallbackPosted) return true
        videoFallbackPosted = true
        // The current engine is recorded as tried before switching away from it.
        triedEngines.add(videoEngine)
        val generation = sessions.generation
        val engine = decision.engine
        // Switch engines on the main thread, but only if the session has not moved on meanwhile.
        handler.post {
            videoFallbackPosted = false
            if (!released && generation == sessions.generation) {
                cancelRetry()
                applyEngine(engine, true)
            }
        }
        return true
    }

    private fun unmuteIfThisSession() {
        // No sound while the reconnect gate holds it back, or after release.
        if (!reconnect.onNewSoundAllowed() || released) return
        // Another player owns the exclusive audio: stay muted.
        if (playerKey >= 0 && owners.owner != null && owners.owner != playerKey) return
        // A pause caused by focus loss keeps the player muted.
        if (pausedByFocus) return
        try {
            player.volume = 1f
        } catch (_: RuntimeException) {
        }
    }

    private fun unwatchOtherPlaybacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Null means nothing is registered, so there is nothing to unregister.
            val callback = playbackCallback ?: return
            playbackCallback = null
            try {
                audioManager?.unregisterAudioPlaybackCallback(callback)
            } catch (_: RuntimeException) {
            }
        }
    }

    @Volatile
    private var contrastPipelineInstalled = false

    private var contrastFallbackPosted = false
    private val audioGate = AudioGate(context)
    private var videoGaveUp = false
    private var contrastSurfaceBuffer: VideoSurfaceBuffer? = null

    @Volatile private var aiSessionId = 0

    @Volatile private var aiTargetWidth = 0
    @Volatile private var aiTargetHeight = 0
    private fun updateContrastSurfaceSize() {
        if (released || disposeStarted) return

        // No resize while it would blank the GL-bound surface. The previous buffer and targets
        // stay as they are.
        if (GlSurfaceGate.resizeWouldBlank(glBound)) return

        val wanted = if (contrastPipelineInstalled) {
            try {
                val display: Display? = surfaceView.display
                    ?: findActivity(appContext)?.windowManager?.defaultDisplay
                val screen = Point()
                if (display != null) {
                    // Real size includes the system bars. Display metrics are used only when no
                    // display can be found.
                    display.getRealSize(screen)
                } else {
                    screen.x = appContext.resources.displayMetrics.widthPixels
                    screen.y = appContext.resources.displayMetrics.heightPixels
                }
                val mode = if (display != null) {
                    Util.getCurrentDisplayModeSize(appContext, display)
                } else {
                    Util.getCurrentDisplayModeSize(appContext)
                }
                VideoSurfaceSize.forContrast(
                    true,
                    surfaceView.width,
                    surfaceView.height,
                    screen.x,
                    screen.y,
                    mode.x,
                    mode.y,
                )
            } catch (_: RuntimeException) {
                null
            }
        } else {
            null
        }
        // When the pipeline is off or the measurement threw, the targets fall back to the view's
        // own size.
        aiTargetWidth = wanted?.width ?: surfaceView.width
        aiTargetHeight = wanted?.height ?: surfaceView.height
        // An unchanged target leaves the holder alone, so the surface is not re-created for
        // nothing.
        if (wanted == contrastSurfaceBuffer) return
        contrastSurfaceBuffer = wanted
        surfaceView.apply {
            val holder = surfaceView.holder
            // Null hands the surface back to the layout size.
            if (wanted == null) holder.setSizeFromLayout()
            else holder.setFixedSize(wanted.width, wanted.height)
        }
    }

    /**
     * The contrast pipeline runs only when it was requested, this call does not bypass it, and no
     * bypass reason is set.
     */
    private fun useContrastPipeline(bypass: Boolean): Boolean =
        !bypass && contrastRequested && contrastBypassReason == null

    private fun watchOtherPlaybacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = audioManager ?: return
            val cb = object : AudioManager.AudioPlaybackCallback() {}
            try {
                manager.registerAudioPlaybackCallback(cb, handler)
                // Stored only once registration has succeeded, so unwatchOtherPlaybacks
                // unregisters only what was registered.
                playbackCallback = cb
            } catch (_: RuntimeException) {
                playbackCallback = null
            }
        }
    }

    private var ffmpegWatchToken = 0

    private var videoEngine = VideoEngine.AUTO

    private var videoFallbackPosted = false

    private val triedEngines = HashSet<VideoEngine>()

    private var playerKey: Int = -1

    private val renderedFrames = AtomicInteger()

    override fun dispose() {
        beginDispose(null)
    }

    override fun getView(): View = root

    override fun onAudioCodecError(time: AnalyticsListener.EventTime, audioCodecError: Exception) {
        // Events stamped with an earlier session are ignored for both the report and the fallback.
        if (fresh(time)) {
            emit("audioDiag", "Erreur du d\u00e9codeur son : " + audioCodecError.javaClass.simpleName)
        }
        if (!fresh(time)) return
        // If FFmpeg audio is already failing, go to the box audio route. Otherwise a platform
        // failure asks for FFmpeg.
        if (ffmpegAudioActive) {
            requestBoxAudioFallback(AacRoute.Reason.CODEC_ERROR)
            return
        }
        requestFfmpegAfterPlatformFailure()
    }

    override fun onAudioDecoderInitialized(
        time: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // Counted before the freshness check, like noteDecoderClosed, so the open and close counts
        // stay paired across sessions.
        noteDecoderOpened()
        if (!fresh(time)) return
        ffmpegAudioActive = decoderName.contains("ffmpeg", ignoreCase = true)
        diag = diag.copy(decoderName = decoderName)
    }

    override fun onAudioDecoderReleased(time: AnalyticsListener.EventTime, decoderName: String) {
        noteDecoderClosed()
        if (fresh(time) && decoderName.contains("ffmpeg", ignoreCase = true)) {
            ffmpegAudioActive = false
        }
    }

    override fun onAudioInputFormatChanged(
        time: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Unknown fields are reported as 0 rather than as Format.NO_VALUE.
        fun known(value: Int): Int = if (value == Format.NO_VALUE) 0 else value
        if (!fresh(time)) return
        diag = diag.copy(
            mimeType = format.sampleMimeType,
            codecs = format.codecs,
            sampleRate = known(format.sampleRate),
            channels = known(format.channelCount),
            bitrate = known(format.bitrate),
        )
    }

    override fun onAudioSessionIdChanged(time: AnalyticsListener.EventTime, audioSessionId: Int) {
        if (!fresh(time)) return
        emit("audioDiag", "Session audio Android n\u00b0$audioSessionId")
    }

    override fun onAudioSinkError(time: AnalyticsListener.EventTime, audioSinkError: Exception) {
        if (fresh(time)) {
            emit("audioDiag", "Erreur de la sortie son : " + audioSinkError.javaClass.simpleName)
        }
        if (!fresh(time)) return
        if (ffmpegAudioActive) {
            requestBoxAudioFallback(AacRoute.Reason.SINK_ERROR)
            return
        }
        requestFfmpegAfterPlatformFailure()
    }

    override fun onAudioTrackInitialized(
        time: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig
    ) {
        noteTrackOpened()
        if (!fresh(time)) return
        // Output channels are the number of bits set in the channel mask; a stereo mask with two
        // bits gives 2. Any non-PCM encoding counts as passthrough.
        diag = diag.copy(
            outputSampleRate = audioTrackConfig.sampleRate,
            outputChannels = Integer.bitCount(audioTrackConfig.channelConfig),
            outputEncoding = encodingName(audioTrackConfig.encoding),
            passthrough = !Util.isEncodingLinearPcm(audioTrackConfig.encoding),
            clearVoice = clearVoiceEnabled,
        )
        sendAudioDiag()
    }

    override fun onAudioTrackReleased(
        time: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig
    ) {
        noteTrackClosed()
        // The track is counted closed even after release, but nothing is emitted once released.
        if (!released) {
            emit("audioDiag", "AudioTrack rendu. Pistes encore vivantes : ${PlayerCensus.tracksAlive()}.")
        }
    }

    override fun onAudioUnderrun(
        time: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long
    ) {
        if (!fresh(time)) return
        diag = diag.copy(underruns = diag.underruns + 1)
        // Report underruns at most every 30 s.
        val now = SystemClock.elapsedRealtime()
        // Every underrun is counted, but at most one report goes out per 30 s window.
        if (now - diagLastUnderrunSentMs >= 30_000L) {
            diagLastUnderrunSentMs = now
            sendAudioDiag()
        }
    }

    override fun onBandwidthEstimate(
        time: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        if (!fresh(time)) return
        this.bytesLoaded = totalBytesLoaded
        this.bitrateEstimate = bitrateEstimate
    }

    override fun onCues(time: AnalyticsListener.EventTime, cueGroup: CueGroup) {
        if (!fresh(time)) return
        emit("cues", cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n"))
    }

    override fun onIsPlayingChanged(time: AnalyticsListener.EventTime, isPlaying: Boolean) {
        if (!fresh(time)) return
        // Cadence tracking restarts whenever playback stops.
        if (!isPlaying) resetVideoCadence()
        emit("playing", isPlaying)
        if (isPlaying) {
            // The reconnect gate is cleared first because unmuteIfThisSession checks it.
            reconnect.onRecovered()
            unmuteIfThisSession()
        }
    }

}
