package com.renrelix.native_video_player

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.video.VideoFrameMetadataListener

import com.renrelix.native_video_player.ai.AiPictureEngine
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioHandoff
import com.renrelix.native_video_player.logic.CodecOrder
import com.renrelix.native_video_player.logic.DisplayModeOption
import com.renrelix.native_video_player.logic.FrameRateMatch
import com.renrelix.native_video_player.logic.GlSurfaceGate
import com.renrelix.native_video_player.logic.HybridHdr
import com.renrelix.native_video_player.logic.NamedCodec
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoSurfaceBuffer
import com.renrelix.native_video_player.logic.VolumeTrace

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

@UnstableApi
class NativeVideoView : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {
    @Volatile
    private var aiHdrOrDrm = false

    @Volatile
    private var aiSessionId = 0

    @Volatile
    private var aiSourceKnown = false

    @Volatile
    private var aiTargetHeight = 0

    @Volatile
    private var aiTargetWidth = 0

    private lateinit var aiPicture: AiPictureEngine
    private var openDeferred = false
    private var prepareQueued = false

    @Volatile
    private var forceBoxAacDecoder = false

    @Volatile
    private var platformAacGaveUp = false
    private var readyThisSession = false
    private lateinit var appContext: Context
    private lateinit var handler: Handler
    private lateinit var reconnect: ReconnectGate
    private var audioManager: AudioManager? = null
    private lateinit var audioGate: AudioGate
    private lateinit var surfaceView: SurfaceView
    private lateinit var holdView: ImageView
    private lateinit var player: ExoPlayer
    private lateinit var sessions: PlaybackSession
    private lateinit var contrastEffect: VideoContrastEffects
    private var glBound = false
    private var bindingGl = false
    private var glBindBroken = false
    private var boundWidth = 0
    private var boundHeight = 0
    private var frameRateMatchEnabled = false
    private var frameRateModeApplied = false
    private var previousPreferredDisplayModeId = 0
    private var focusHeld = false
    private var pausedByFocus = false
    private var suspended = false
    private var castSuspended = false
    private var contrastRequested = false

    @Volatile
    private var contrastPipelineInstalled = false
    private var disposeStarted = false
    private var released = false
    private var waitToken = 0
    private var surfaceWaitToken = 0
    private var ffmpegWatchToken = 0
    private var volumeTraceToken = 0
    private var pendingRetry: Runnable? = null
    private var sawFrame = false
    private var contrastBypassReason: String? = null
    private var contrastSurfaceBuffer: VideoSurfaceBuffer? = null
    private var ffmpegRendererInstalled = false
    private var installFfmpegVideo = false
    private lateinit var frameClock: VideoFrameMetadataListener

    @Volatile
    private var contentFps = 0f

    @Volatile
    private var ffmpegAudioActive = false

    @Volatile
    private var preferSoftwareVideo = false
    private var disposeResult: MethodChannel.Result? = null

    private fun applyFrameRate(frameRate: Float) {
        if (frameRateMatchEnabled) {
            val activity = findActivity(appContext)
            if (activity != null) {
                // surfaceView.display is null until the view is attached, so the default display
                // stands in.
                val display = surfaceView.display ?: activity.windowManager.defaultDisplay
                val modes = ArrayList<DisplayModeOption>()
                for (candidate in display.supportedModes) {
                    modes.add(
                        DisplayModeOption(
                            candidate.modeId,
                            candidate.refreshRate,
                            candidate.physicalWidth,
                            candidate.physicalHeight
                        )
                    )
                }
                // A null pick means no mode suits this frame rate, and nothing is changed.
                val current = FrameRateMatch.pick(
                    true, frameRate, modes, display.mode.modeId
                )
                if (current != null) {
                    try {
                        val attributes = activity.window.attributes
                        val previous = attributes.preferredDisplayModeId
                        attributes.preferredDisplayModeId = current.id
                        activity.window.attributes = attributes
                        // Only the mode in place before the first match is remembered, so a second
                        // match cannot overwrite it with an already-matched mode.
                        if (!frameRateModeApplied) {
                            previousPreferredDisplayModeId = previous
                        }
                        frameRateModeApplied = true
                    } catch (_: RuntimeException) {
                        // If the window mode could not be set, the surface frame-rate hint is
                        // skipped as well.
                        return
                    }
                    // The three-argument Surface.setFrameRate needs API 31. Changes are requested
                    // only when seamless, so playback is not blanked by a mode switch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try {
                            surfaceView.holder.surface.setFrameRate(
                                frameRate,
                                Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                                Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS
                            )
                        } catch (_: RuntimeException) {
                        }
                    }
                }
            }
        }
    }

    private fun applyPendingBufferSize(): Boolean {
        // Returns false without resizing while a bound GL pipeline would blank. Returns true only
        // when a new, non-null buffer object was produced.
        if (GlSurfaceGate.resizeWouldBlank(glBound)) return false
        val before = contrastSurfaceBuffer
        updateContrastSurfaceSize()
        return contrastSurfaceBuffer != before && contrastSurfaceBuffer != null
    }

    private fun armFfmpegReadyWatchdog() {
        val token = ++ffmpegWatchToken
        val generation = sessions.generation
        handler.postDelayed({
            // The check is stale if the watchdog was re-armed (token) or a new session began
            // (generation). It fires 8 s after arming.
            if (token == ffmpegWatchToken && !released && generation == sessions.generation) {
                if (AudioHandoff.watchdogShouldFallback(
                        ffmpegAudioActive,
                        readyThisSession,
                        forceBoxAacDecoder,
                        platformAacGaveUp,
                        player.playbackState == Player.STATE_READY
                    )
                ) {
                    requestBoxAudioFallback(AacRoute.Reason.TIMEOUT)
                }
            }
        }, 8000L)
    }

    private fun armSurfaceTimeout() {
        val token = ++surfaceWaitToken
        val generation = sessions.generation
        handler.postDelayed({
            // This runs 800 ms after arming. It does nothing if re-armed, if the prepare already
            // ran, during or after disposal, or after a session change.
            if (token != surfaceWaitToken || !prepareQueued || released || disposeStarted ||
                generation != sessions.generation
            ) return@postDelayed
            if (refreshOutputReady()) {
                flushQueuedPrepare()
                return@postDelayed
            }
            // The surface never became ready: drop the contrast pipeline and prepare directly.
            prepareQueued = false
            if (contrastPipelineInstalled) {
                // The first recorded bypass reason wins.
                contrastBypassReason = contrastBypassReason ?: "surface"
                contrastPipelineInstalled = false
                emitImageCaps()
            }
            finishPrepare()
        }, 800L)
    }

    private fun armVolumeTrace() {
        val token = ++volumeTraceToken
        val generation = sessions.generation
        // Ten samples, one per second for seconds 1 to 10 after open. A value read as -1 means it
        // could not be read or there is no AudioManager.
        for (secondsAfterOpen in 1..10) {
            handler.postDelayed({
                if (released || token != volumeTraceToken || generation != sessions.generation) return@postDelayed
                val engineVolume = try {
                    player.volume
                } catch (_: RuntimeException) {
                    -1f
                }
                val (stream, streamMax) = try {
                    (audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)
                        ?: -1) to (audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: -1)
                } catch (_: RuntimeException) {
                    -1 to -1
                }
                emit(
                    "audioDiag",
                    VolumeTrace.line(
                        VolumeTrace.Sample(
                            secondsAfterOpen,
                            engineVolume,
                            null,
                            stream,
                            streamMax,
                            focusHeld,
                            AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus),
                            pausedByFocus,
                            ownerNow(),
                            currentFacts()
                        )
                    )
                )
            }, secondsAfterOpen * 1_000L)
        }
    }

    private fun attachToSurface(player: ExoPlayer) {
        // Each attach decides the contrast pipeline afresh and resets all GL bind state for the
        // new surface.
        contrastPipelineInstalled = useContrastPipeline(installFfmpegVideo)
        glBound = false
        glBindBroken = false
        bindingGl = false
        prepareQueued = false
        boundWidth = 0
        boundHeight = 0
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
        player.setVideoSurfaceView(surfaceView)
        player.addAnalyticsListener(this)
        player.setVideoFrameMetadataListener(frameClock)
        player.skipSilenceEnabled = false
        player.playWhenReady = true
        ffmpegRendererInstalled = installFfmpegVideo
        refreshOutputReady()
    }

    private fun beginDispose(result: MethodChannel.Result?) {
        val looper = player.applicationLooper
        if (Looper.myLooper() != looper) {
            // Player state may only be touched on its application looper, so a call from another
            // thread re-runs itself there ahead of queued work. If the looper has quit, the post
            // fails and the caller gets an error instead of hanging.
            val posted = Handler(looper).postAtFrontOfQueue { beginDispose(result) }
            if (!posted) result?.error(
                "dispose_looper_stopped", "Player application looper is stopped", null
            )
            return
        }
        // A repeat call after release answers at once. A call during disposal only swaps in its
        // result, so the latest non-null result is the one finishDispose will answer.
        if (released) {
            result?.success(null)
            return
        }
        if (disposeStarted) {
            if (result != null) disposeResult = result
            return
        }
        disposeStarted = true
        disposeResult = result
        try {
            player.removeAnalyticsListener(this)
        } catch (_: RuntimeException) {
        }
        try {
            player.clearVideoFrameMetadataListener(frameClock)
        } catch (_: RuntimeException) {
        }
        cancelRetry()
        audioGate.cancel()
        openDeferred = false
        // Bumping these tokens makes every pending delayed callback that captured the old value
        // return without acting.
        waitToken++
        surfaceWaitToken++
        ffmpegWatchToken++
        abandonOwnFocus()
        unwatchOtherPlaybacks()
        clearFrameRateMode()
        discardHeldFrame()
        try {
            // Muting and pausing first keeps audio from playing on while finishDispose releases.
            player.volume = 0f
            player.playWhenReady = false
        } catch (_: RuntimeException) {
        }
        finishDispose()
    }

    private fun bindGlIfNeeded(): Boolean {
        // With nothing to bind, this reports success unless an earlier bind failed. True means
        // output can proceed, and false means it cannot yet or cannot at all.
        if (glBound || !contrastPipelineInstalled || glBindBroken) return !glBindBroken
        if (!refreshOutputReady()) return false
        contrastEffect.setEnabled(contrastRequested, true)
        val effect = aiPicture.newEffect(
            { aiHdrOrDrm },
            { contentFps.toDouble() },
            { width, height -> aiTargetWidth > width && aiTargetHeight > height },
            { aiSessionId },
            { aiSourceKnown },
            { status ->
                handler.post {
                    // Status may come from another thread. It is posted here and dropped once
                    // disposal starts, the pipeline is gone, or it belongs to an older AI session.
                    if (!released && !disposeStarted && contrastPipelineInstalled &&
                        status.sessionId == aiSessionId
                    ) {
                        emit("aiPicture", status.toMap())
                    }
                }
            })
        // bindingGl is true only while setVideoEffects runs.
        bindingGl = true
        try {
            player.setVideoEffects(listOf(effect, contrastEffect))
        } catch (_: RuntimeException) {
            bindingGl = false
            glBindBroken = true
            // The fallback runs after this call returns, and is skipped if disposal began in the
            // meantime.
            handler.post {
                if (!released && !disposeStarted) {
                    requestContrastDirectFallback("processing_error")
                }
            }
            return false
        }
        bindingGl = false
        glBound = true
        // The surface size at bind time is kept for later resize comparisons.
        surfaceView.holder.surfaceFrame.let {
            boundWidth = it.width()
            boundHeight = it.height()
        }
        return true
    }

    private fun buildConfiguredPlayer(): ExoPlayer {
        val loadControlBuilder = DefaultLoadControl.Builder()
            .setBufferDurationsMs(5_000, 45_000, 1_000, 2_000)
            .setPrioritizeTimeOverSizeThresholds(true).setBackBuffer(0, false)
        // A byte target is set only when lowRamTargetBufferBytes returns one.
        lowRamTargetBufferBytes()?.let(loadControlBuilder::setTargetBufferBytes)
        val loadControl = loadControlBuilder.build()
        val hdrScope = HybridHdr.scope(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.HARDWARE,
            Build.BOARD,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else null
        )
        val renderersFactory = ConfiguredRenderersFactory(
            hdrScope,
            { line -> handler.post { emit("videoDiag", line) } },
            this,
            appContext,
            installFfmpegVideo,
            "${Build.MANUFACTURER} ${Build.MODEL}"
        ).setEnableDecoderFallback(true).setAllowedVideoJoiningTimeMs(0L)
            .setEnableAudioFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(false)
            .setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                val platform =
                    MediaCodecSelector.DEFAULT.getDecoderInfos(
                        mimeType, requiresSecureDecoder, requiresTunnelingDecoder
                    )
                // Video decoders follow CodecOrder's ranking; audio may be left to FFmpeg.
                if (mimeType.startsWith("video/")) {
                    // CodecOrder ranks names only, so each name is mapped back to its platform
                    // decoder, and names absent from the platform list drop out. An empty list
                    // leaves no MediaCodec decoder for that audio type.
                    CodecOrder.order(
                        platform.map { NamedCodec(it.name) },
                        preferSoftwareVideo
                    ).mapNotNull { ordered -> platform.firstOrNull { it.name == ordered.name } }
                } else if (preferFfmpegFor(mimeType)) emptyList() else platform
            }
        // The fallback live speed range is pinned to 1x, so live catch-up never changes speed
        // unless the stream itself supplies a range.
        val liveSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
            .setFallbackMinPlaybackSpeed(1f).setFallbackMaxPlaybackSpeed(1f).build()
        return ExoPlayer.Builder(appContext, renderersFactory)
            .setTrackSelector(
                DefaultTrackSelector(
                    appContext, AdaptiveTrackSelection.Factory(
                        10_000, 25_000, 25_000, 0, 0, 0.7f
                    )
                ).apply {
                    parameters = buildUponParameters().setExceedVideoConstraintsIfNecessary(true)
                        .setExceedRendererCapabilitiesIfNecessary(true)
                        .setAllowVideoNonSeamlessAdaptiveness(true)
                        .setAllowVideoMixedMimeTypeAdaptiveness(true)
                        .setPreferredAudioRoleFlags(C.ROLE_FLAG_MAIN).setTunnelingEnabled(false)
                        .build()
                })
            .setLoadControl(loadControl)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        appContext, DefaultHttpDataSource.Factory()
                            .setUserAgent("VLC/3.0.20 LibVLC/3.0.20").setAllowCrossProtocolRedirects(true)
                            .setKeepPostFor302Redirects(true).setConnectTimeoutMs(15_000)
                            .setReadTimeoutMs(15_000)
                    )
                ).setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(6))
            )
            .setLivePlaybackSpeedControl(liveSpeedControl)
            .setAudioAttributes(
                movieAudioAttributes(),
                AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus)
            )
            .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
            .setHandleAudioBecomingNoisy(true).build()
    }

    /**
     * A frame is copied only from a live, visible, foreground, ready player that has shown at
     * least one frame. It is skipped while the hold image is already up.
     */
    private fun canCopyCurrentFrame(): Boolean =
        !released && !disposeStarted && !suspended && !castSuspended && AppForeground.allowsReopen() && sawFrame && holdView.visibility != View.VISIBLE && player.playbackState == Player.STATE_READY

    /**
     * Pass false to drop the pending retry but keep any reconnect wait running.
     */
    private fun cancelRetry(clearReconnect: Boolean = true) {
        pendingRetry?.let(handler::removeCallbacks)
        pendingRetry = null
        if (clearReconnect) reconnect.cancelWait()
    }
}
