package com.renrelix.native_video_player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.renrelix.native_video_player.ai.AiPictureEngine
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.FrameCopyGate
import com.renrelix.native_video_player.logic.HeldFrame
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoCadenceWindow
import com.renrelix.native_video_player.logic.VideoEngine
import com.renrelix.native_video_player.logic.VideoSurfaceBuffer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Un PlatformView Android autonome : il possède son propre SurfaceView et son propre lecteur.
 */
@UnstableApi
class NativeVideoView(
    internal val appContext: Context,
    messenger: BinaryMessenger,
    viewId: Int,
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    companion object {
        private const val FFMPEG_READY_TIMEOUT_MS = 8000L

        /**
         * Checked once per process and cached. The format checks below short-circuit on it, so
         * formats are never probed when the library is absent.
         */
        internal val ffmpegReady: Boolean by lazy { FfmpegLibrary.isAvailable() }
        private val ffmpegAac: Boolean by lazy {
            ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AAC)
        }
        private val ffmpegMp2: Boolean by lazy {
            ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2)
        }
        val ffmpegVideoReady: Boolean by lazy {
            ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.VIDEO_H264)
        }
        /**
         * This is shared by every view in the process, so one registry decides which player keeps
         * audio.
         */
        val owners = ExclusiveAudio()
    }

    class OutputSizeSession(
        val generation: Int,
        val url: String,
        val owner: ExoPlayer,
        val glPipeline: Boolean,
    )

    /**
     * This holds the AI playback lease while one is taken. It is null when none is held.
     */
    private var aiPlaybackLease: AutoCloseable? = null
    @Volatile private var aiSessionId = 0
    @Volatile private var aiSourceKnown = false
    @Volatile private var aiTargetHeight = 0
    @Volatile private var aiTargetWidth = 0
    private var audioChosenForSession = false
    private var audioDecodersHere = 0
    private var audioTracksHere = 0
    private var behindLiveCount = 0
    private var bindingGl = false
    private var bitrateEstimate = 0L
    private var boundHeight = 0
    private var boundWidth = 0
    private var boxFailure: AacRoute.Failure? = null
    private var bytesLoaded = 0L
    private var castSuspended = false
    private var clearVoiceEnabled = false
    @Volatile private var contentFps = 0f
    private var contrastBypassReason: String? = null
    private var contrastFallbackPosted = false
    @Volatile private var contrastPipelineInstalled = false
    private var contrastRequested = false
    private var contrastSurfaceBuffer: VideoSurfaceBuffer? = null
    private var currentUrl: String? = null
    private var dartEpoch: Int? = null
    private var decoderReadyAtMs = 0L
    private var deferredStartMs: Long? = null
    private var deferredToken = 0
    private var diagCapsSent = false
    private var diagLastUnderrunSentMs = 0L
    private var disposeResult: MethodChannel.Result? = null
    private var disposeStarted = false
    private var disposeWaitToken = 0
    @Volatile private var ffmpegAudioActive = false
    private var ffmpegRendererInstalled = false
    private var ffmpegWatchToken = 0
    private var focusHeld = false
    private var focusRequest: AudioFocusRequest? = null
    @Volatile private var forceBoxAacDecoder = false
    private var frameRateMatchEnabled = false
    private var frameRateModeApplied = false
    private var framesWhenHeldShown = 0
    private var glBindBroken = false
    private var glBound = false
    private var glZeroSinceMs = 0L
    internal var heardReady = false
    private var heldBitmap: Bitmap? = null
    private var installFfmpegVideo = false
    private var lastCopyAt = 0L
    private var lastDiagText: String? = null
    @Volatile private var lastFrameAtMs = 0L
    // Dernière position connue en VOD, reprise à la réouverture.
    private var lastKnownPos = 0L
    internal var lastPlaybackLine: String? = null
    private var lastReportedOutputOrigin: String? = null
    private var lastReportedOutputSize: MeasuredVideoSize? = null
    private var lastVideoCadencePollMs = 0L
    private var openDeferred = false
    private var outputReady = false
    private var owedDecoderReleases = 0
    private var owedTrackReleases = 0
    private var pausedByFocus = false
    private var pendingRetry: Runnable? = null
    @Volatile private var platformAacGaveUp = false
    private var playbackCallback: AudioManager.AudioPlaybackCallback? = null
    private var prefAudio: String? = null
    @Volatile private var preferSoftwareVideo = false
    private var prepareQueued = false
    private var previousPreferredDisplayModeId = 0
    private var queuedStartMs: Long? = null
    private var readyThisSession = false
    internal var released = false
    private var sawFrame = false
    private var sessionOpenedAt = 0L
    private var surfaceWaitToken = 0
    private var suspended = false
    private var videoCadencePublished = false
    private var videoChosenForSession = false
    private var videoDecoderReady = false
    private var videoDiagDecoder: String? = null
    private var videoDiagLast: String? = null
    private var videoDiagSource: String? = null
    private var videoFallbackPosted = false
    private var videoGaveUp = false
    private var vodMode = false
    private var volumeTraceToken = 0
    private var waitToken = 0

    private val surfaceView = SurfaceView(appContext)

    // Image figée posée au-dessus de la surface, cachée par défaut.
    private val holdView = ImageView(appContext).apply {
        visibility = View.GONE
        scaleType = ImageView.ScaleType.FIT_XY
        isFocusable = false
        isFocusableInTouchMode = false
    }

    private val root = FrameLayout(appContext).apply {
        addView(surfaceView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(holdView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    private val channel = MethodChannel(
        messenger, "native_video_player/${viewId}"
    )
    internal val handler = Handler(Looper.getMainLooper())
    // Moteur d'IA image partagé, obtenu depuis le contexte de l'application.
    private val aiPicture = AiPictureEngine.get(appContext.applicationContext)
    private val aiLeaseOwner = Any()
    // Par défaut l'HDR et le DRM sont considérés présents tant que la vraie vidéo n'a pas été mesurée.
    @Volatile private var aiHdrOrDrm = true
    private var lastSentDuration = -1L
    private val reconnect = ReconnectGate()
    private val frameCopies = FrameCopyGate()
    private val frameCopyHandler = Handler(Looper.getMainLooper())
    private val maxBehindLive = 4
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var preparePlayRequested = true

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // Both permanent and transient loss pause playback, but only if it was playing.
            // Ducking loss has no branch, so playback simply continues at full level.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (player.isPlaying) {
                    // This records that focus loss caused the pause, so a later gain only resumes
                    // what focus took away and never undoes a user pause.
                    pausedByFocus = true
                    player.pause()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (pausedByFocus) {
                    pausedByFocus = false
                    player.play()
                }
            }
        }
    }
    private val audioGate = AudioGate { ffmpegReady }
    /**
     * Track counts come from PlayerCensus and may arrive after release. They are forwarded only
     * while the view is live.
     */
    private val trackWatcher: (Int) -> Unit = { liveTracks ->
        if (!released) emit("audioTracks", liveTracks)
    }
    private val sessions = PlaybackSession()
    private val clearVoiceProcessor = ClearVoiceProcessor()
    private val probeDecoder = AudioProbeProcessor("decodeur") { emit("audioProbe", "decodeur") }
    private val probeVoice = AudioProbeProcessor("voix_claire") { emit("audioProbe", "voix_claire") }
    private val probeSilence = AudioProbeProcessor("silence") { emit("audioProbe", "silence") }
    private val probeSink = AudioProbeProcessor("audiotrack") { emit("audioProbe", "audiotrack") }
    internal val audioChain =
        ZunoAudioChain(probeDecoder, clearVoiceProcessor, probeVoice, probeSilence, probeSink)

    internal var diag = AudioSnapshot()
    internal var heard: List<Heard> = emptyList()
    /**
     * Any failure while reading the output capabilities, including Errors, yields the "inconnue"
     * text instead of breaking construction.
     */
    private val outputCaps: String = try {
        val capabilities = AudioCapabilities.getCapabilities(appContext)
        fun yn(encoding: Int) = if (capabilities.supportsEncoding(encoding)) "oui" else "non"
        "Sortie de la box : AC-3 ${yn(AudioFormat.ENCODING_AC3)}" +
            ", E-AC-3 ${yn(AudioFormat.ENCODING_E_AC3)}" +
            ", DTS ${yn(AudioFormat.ENCODING_DTS)}" +
            ", ${capabilities.maxChannelCount} voies max"
    } catch (_: Throwable) {
        "Sortie de la box : inconnue"
    }

    private var playerKey = -1
    private var foregroundId = -1
    private var preferredEngine = VideoEngine.HARDWARE
    private var videoEngine = preferredEngine
    private val contrastEffect = VideoContrastEffects()

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            onOutputSurfaceChanged()
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            onOutputSurfaceChanged()
        }

        // Creation and resize both go through onOutputSurfaceChanged. Only destruction marks the
        // output unusable.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            outputReady = false
        }
    }
    private val triedEngines = HashSet<VideoEngine>()
    private val renderedFrames = AtomicInteger(0)
    /**
     * Media3 calls this on the playback thread, not the main thread. That is why the counter is
     * atomic and lastFrameAtMs is volatile.
     */
    private val frameClock = VideoFrameMetadataListener { _, _, _, _ ->
        renderedFrames.incrementAndGet()
        lastFrameAtMs = SystemClock.uptimeMillis()
    }
    private val videoCadenceWindow = VideoCadenceWindow()
    private val outputSizeSession = AtomicReference<OutputSizeSession?>(null)
    private val postedOutputSize = AtomicReference<ObservedOutputSize?>(null)

    /**
     * This runs every 500 ms on the main thread. Position is emitted only while playing, and
     * lastKnownPos is only kept in VOD mode.
     */
    private val positionPump = object : Runnable {
        override fun run() {
            if (released) return
            if (player.isPlaying) {
                val pos = player.currentPosition
                if (vodMode) lastKnownPos = pos
                emit("position", pos)
                maybeCopyFrame()
            }
            sampleVideoCadence()
            // The held image is judged on frames rendered since it was shown. For example, if 120
            // frames were counted when it appeared and 123 now, 3 new frames are passed in.
            if (HeldFrame.shouldHide(
                    holdView.visibility == View.VISIBLE,
                    renderedFrames.get() - framesWhenHeldShown,
                )
            ) {
                hideHeldFrame()
                emit("holdFrame", false)
            }
            sendDurationIfChanged()
            // On replanifie depuis l'intérieur : si la vue a été libérée entre-temps, released est vrai
            // et la boucle s'arrête d'elle-même.
            if (!released) handler.postDelayed(this, 500)
        }
    }

    /**
     * This runs every 2 s and stops at its next run once released is set.
     */
    private val pictureWatch = object : Runnable {
        override fun run() {
            if (released) return
            considerPictureFallback()
            handler.postDelayed(this, 2000)
        }
    }

    /**
     * This is reassigned when the player is rebuilt. The listeners and pumps above only read it
     * after init has assigned it.
     */
    private lateinit var player: ExoPlayer

    /**
     * The order matters here. The player must exist before it is attached to the surface, and
     * before the ExclusiveAudio callback that silences it can be registered.
     */
    init {
        channel.setMethodCallHandler(this)
        surfaceView.isFocusable = false
        surfaceView.isFocusableInTouchMode = false
        // The screen stays on for as long as this surface is shown.
        surfaceView.keepScreenOn = true
        surfaceView.holder.addCallback(surfaceCallback)
        // The surface is marked opaque, so nothing behind it shows through.
        surfaceView.holder.setFormat(PixelFormat.OPAQUE)
        // The contrast surface is resized on every layout change of the video surface.
        surfaceView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateContrastSurfaceSize()
        }
        player = buildConfiguredPlayer()
        PlayerCensus.playerCreated()
        PlayerCensus.watchTracks(trackWatcher)
        attachToSurface(player)
        // playerKey stays -1 until registration succeeds here.
        playerKey = owners.register { silenceForHandoff() }
        handler.postDelayed(positionPump, 500)
        handler.postDelayed(pictureWatch, 2000)
        handler.post { emitImageCaps() }
        watchOtherPlaybacks()
        foregroundId = AppForeground.watch(
            { background -> emit("appBackground", background) },
            { suspendForBackground() },
            { resumeAfterForeground() },
        )
    }

    private fun abandonOwnFocus() {
        if (!focusHeld) return
        // The flags are cleared before looking up AudioManager, so local state resets even when
        // the service is unavailable.
        focusHeld = false
        pausedByFocus = false
        val am = audioManager ?: return
        try {
            // From Android O, focus is abandoned through the stored request. Older versions
            // abandon it through the listener it was requested with.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(focusListener)
            }
        } catch (_: RuntimeException) {
        }
        emit("audioDiag", "Focus audio : abandonn\u00e9.")
    }

    private fun applyEngine(next: VideoEngine, reopen: Boolean) {
        // Asking for FFMPEG without the video decoder only reports "ffmpeg" and returns. The
        // current engine, the player and the open session stay untouched.
        val fellBack = next == VideoEngine.FFMPEG && !ffmpegVideoReady
        if (fellBack) {
            emitEngine("ffmpeg")
            return
        }
        // This is computed before the assignment, so the reopen below happens only on a real
        // engine switch.
        val changed = next != videoEngine
        videoEngine = next
        val wantSoft = next == VideoEngine.SOFTWARE
        preferSoftwareVideo = wantSoft

        val wantFfmpeg = next == VideoEngine.FFMPEG && ffmpegVideoReady
        // The player is rebuilt only when the ffmpeg renderer must be added or removed. Switching
        // between hardware and software only flips preferSoftwareVideo.
        if (wantFfmpeg != ffmpegRendererInstalled) {
            // Installer ou retirer le rendu ffmpeg exige un lecteur neuf.
            installFfmpegVideo = wantFfmpeg
            rebuildPlayer()
        }
        emitEngine()
        emitImageCaps()
        if (reopen && changed && currentUrl != null && !released) {
            emit("reopen", null)
            // After a rebuild the new player usually reports 0, so lastKnownPos is only
            // overwritten by a positive position. Otherwise the VOD resume point would be lost.
            if (vodMode && player.currentPosition > 0) {
                lastKnownPos = player.currentPosition
            }
            // VOD resumes at the saved position. Live passes null, so it reopens without a start
            // position.
            openCurrent(if (vodMode) lastKnownPos else null)
        }
    }
}
