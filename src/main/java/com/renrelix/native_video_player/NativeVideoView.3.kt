package com.renrelix.native_video_player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioRouteState
import com.renrelix.native_video_player.logic.HeldFrame
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import com.renrelix.native_video_player.logic.PictureHealth
import com.renrelix.native_video_player.logic.PictureSignal
import com.renrelix.native_video_player.logic.PictureTune
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.VideoEngine
import com.renrelix.native_video_player.logic.VideoRelease
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicInteger

@UnstableApi
class NativeVideoView(
    context: Context,
    messenger: io.flutter.plugin.common.BinaryMessenger,
    viewId: Int,
    private var videoEngine: VideoEngine,
    private var contrastRequested: Boolean,
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val surfaceView = SurfaceView(appContext)
    private val channel = MethodChannel(messenger, "native_video_player/video_$viewId")
    private lateinit var player: ExoPlayer
    private var videoGaveUp = false
    private var videoFallbackPosted = false
    private var contrastFallbackPosted = false
    private var preparePlayRequested = true
    private var pausedByFocus = false
    private var released = false
    @Volatile
    private var aiSessionId = 0
    private var aiPlaybackLease: AutoCloseable? = null
    private val renderedFrames = AtomicInteger()
    private var heard: List<Heard> = emptyList()
    private val trackWatcher: (List<Heard>) -> Unit = { heard = it }
    private val sessions = PlaybackSession()
    private var sawFrame = false
    @Volatile
    private var lastFrameAtMs = 0L
    private var glBound = false
    private var glBindBroken = false
    private var prepareQueued = false
    private val audioManager: AudioManager? = appContext.getSystemService(AudioManager::class.java)
    private var playerKey = -1
    private var foregroundId = -1
    private var audioTracksHere = 0
    private var audioDecodersHere = 0
    private var owedTrackReleases = 0
    private var owedDecoderReleases = 0
    private var videoDecoderReady = false
    private var decoderReadyAtMs = 0L
    private var heldBitmap: Bitmap? = null
    private var surfaceWaitToken = 0
    private var openDeferred = false
    private var deferredToken = 0
    private var deferredStartMs: Long? = null
    private var contrastBypassReason: String? = null
    private var ffmpegRendererInstalled = false
    @Volatile
    private var contrastPipelineInstalled = false
    private var disposeWaitToken = 0
    private var disposeStarted = false
    private var disposeResult: MethodChannel.Result? = null
    private var frameRateModeApplied = false
    private var previousPreferredDisplayModeId = 0
    private var lastReportedOutputSize: MeasuredVideoSize? = null
    private var lastReportedOutputOrigin: String? = null

    /**
     * Both creation and size changes retry a queued prepare; destruction needs no action here.
     */
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            flushQueuedPrepare()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            flushQueuedPrepare()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {}
    }

    // Focus changes may arrive off the main thread; handle them on the handler's looper.
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        handler.post { onAudioFocusChange(change) }
    }

    private fun considerPictureFallback() {
        // One fallback per view: skip once released, given up, a fallback is already posted, or
        // before the player exists.
        if (released || videoGaveUp || videoFallbackPosted || contrastFallbackPosted || !::player.isInitialized) return
        if (!AppForeground.allowsReopen()) return
        val nowMs = SystemClock.elapsedRealtime()
        val isReady = player.playbackState == Player.STATE_READY
        val isBuffering = player.playbackState == Player.STATE_BUFFERING
        val frames = renderedFrames.get()
        // blackMs stays 0 until the decoder-ready time is stamped, so no black time is counted
        // before the decoder reports ready.
        val black = PictureHealth.black(
            videoDecoderReady = videoDecoderReady,
            renderedFrames = frames,
            isReady = isReady,
            isBuffering = isBuffering,
            blackMs = if (decoderReadyAtMs == 0L) 0L else nowMs - decoderReadyAtMs,
        )
        // frozenMs is 0 until a first frame time is recorded, so a stream with no frame yet is
        // never judged frozen by elapsed time.
        val frozen = PictureHealth.frozen(
            renderedFrames = frames,
            isPlaying = player.isPlaying,
            isBuffering = isBuffering,
            frozenMs = if (lastFrameAtMs == 0L) 0L else nowMs - lastFrameAtMs,
        )
        if (black || frozen) {
            // The contrast-direct fallback is tried first; the video fallback is taken only when
            // that request is declined.
            if (!requestContrastDirectFallback("no_frames")) {
                takeVideoFallback(PictureSignal.BLACK_OR_FROZEN)
            }
        }
    }

    /**
     * Contrast counts as available only with the pipeline installed and no bypass reason recorded.
     */
    private fun contrastAvailable() = contrastPipelineInstalled && contrastBypassReason == null
    private fun contrastApplied() = PictureTune.resolve(contrastRequested, contrastAvailable())

    private fun contrastReason(): String? {
        // Precedence: a recorded bypass reason wins over "ffmpeg", which wins over "disabled";
        // null means contrast was requested and nothing blocks it.
        contrastBypassReason?.let { return it }
        if (ffmpegRendererInstalled) return "ffmpeg"
        if (!contrastRequested) return "disabled"
        return null
    }

    private fun contrastDirectReason(format: Format): String? = PictureTune.directReason(
        ColorInfo.isTransferHdr(format.colorInfo),
        format.drmInitData != null,
    )

    private fun emitMeasuredOutputSize(size: MeasuredVideoSize, origin: String) {
        // Repeats are dropped: an event goes out only when the size or the origin changed.
        if (size == lastReportedOutputSize && origin == lastReportedOutputOrigin) return
        lastReportedOutputSize = size
        lastReportedOutputOrigin = origin
        emit(
            "videoSize",
            mapOf(
                "width" to size.width,
                "height" to size.height,
                "origin" to origin,
            ),
        )
    }

    private fun emitNativeAiStatus() {
        // Reports an inactive picture only without the contrast pipeline, while live, and after
        // the first frame.
        if (contrastPipelineInstalled || released || disposeStarted || !sawFrame) return
        val scale = 1
        val reason = when (contrastBypassReason) {
            "drm" -> "HDR_OR_DRM"
            "hdr" -> "HDR_OR_DRM"
            "processing_error" -> "GL_FAILURE"
            "no_frames" -> "GL_FAILURE"
            else -> "NATIVE_RENDERER"
        }
        emit("aiPicture", mapOf(
            "sessionId" to aiSessionId,
            "active" to false,
            "reason" to reason,
            "scale" to scale,
        ))
    }

    // Samples the luma at the centre of each cell of an 8x8 grid.
    private fun copyLooksBlank(bitmap: Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        // Bitmaps under 8 pixels in either dimension are not sampled; an empty sample set is
        // passed instead.
        if (width < 8 || height < 8) return HeldFrame.looksBlank(IntArray(0))
        val lumas = IntArray(8 * 8)
        var index = 0
        for (row in 0 until 8) {
            for (col in 0 until 8) {
                // For width 1920 each cell is 240 wide: column 0 samples x=120, column 7 samples
                // x=1800. The offset is at most width/16, so x stays below width.
                val x = col * width / 8 + (width / 16)
                val y = row * height / 8 + (height / 16)
                lumas[index++] = HeldFrame.luma(bitmap.getPixel(x, y))
            }
        }
        return HeldFrame.looksBlank(lumas)
    }

    private fun emitEngine(rejected: String? = null) {
        val event = hashMapOf<String, Any?>(
            "name" to videoEngine.wire,
            "ffmpegVideo" to ffmpegVideoReady,
        )
        rejected?.let { event["rejected"] = it }
        emit("engine", event)
    }

    private fun emitImageCaps() {
        emit("imageCaps", mapOf(
            "ffmpegVideo" to ffmpegVideoReady,
            "engine" to videoEngine.wire,
            "contrastHardware" to contrastAvailable(),
            "contrastRequested" to contrastRequested,
            "contrastApplied" to contrastApplied(),
            "contrastReason" to contrastReason(),
        ))
        emit("contrast", contrastApplied())
        emit("contrastReason", contrastReason())
    }

    private fun emit(method: String, args: Any?) {
        if (released) return
        channel.invokeMethod(method, args)
    }

    private fun ffmpegAacDelegate(): Boolean =
        ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AAC)

    private fun ffmpegMp2Delegate(): Boolean =
        ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2)

    /**
     * Catches Throwable, not only Exception, so Errors from the library also read as unavailable.
     */
    private fun ffmpegReadyDelegate(): Boolean =
        try { FfmpegLibrary.isAvailable() } catch (e: Throwable) { false }

    private fun ffmpegVideoReadyDelegate(): Boolean {
        if (!ffmpegReady) return false
        return try {
            FfmpegLibrary.supportsFormat(MimeTypes.VIDEO_H264)
                || FfmpegLibrary.supportsFormat(MimeTypes.VIDEO_H265)
                || FfmpegLibrary.supportsFormat(MimeTypes.VIDEO_MPEG2)
        } catch (e: Throwable) {
            false
        }
    }

    private fun encodingName(encoding: Int): String = when (encoding) {
        AudioFormat.ENCODING_AC3 -> "AC-3"
        AudioFormat.ENCODING_E_AC3 -> "E-AC-3"
        AudioFormat.ENCODING_E_AC3_JOC -> "E-AC-3"
        AudioFormat.ENCODING_DTS -> "DTS"
        AudioFormat.ENCODING_DTS_HD -> "DTS-HD"
        AudioFormat.ENCODING_DOLBY_TRUEHD -> "TrueHD"
        AudioFormat.ENCODING_PCM_FLOAT -> "PCM flottant"
        AudioFormat.ENCODING_PCM_16BIT -> "PCM 16 bits"
        21 -> "PCM 24 bits"
        22 -> "PCM 32 bits"
        else -> "codage $encoding"
    }

    private fun clearFrameRateMode() {
        if (!frameRateModeApplied) return
        val activity = findActivity(appContext) ?: return
        try {
            val attributes = activity.window.attributes
            // Puts back the display mode id saved when the frame-rate mode was applied.
            attributes.preferredDisplayModeId = previousPreferredDisplayModeId
            activity.window.attributes = attributes
        } catch (e: RuntimeException) {
            // Best effort: the window may already be gone.
        }
        // Cleared even if the window update failed, so the restore is attempted once.
        frameRateModeApplied = false
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                // Frame rate 0 clears the surface's vote (default compatibility, change always).
                surfaceView.holder.surface.setFrameRate(0f, 0, 1)
            } catch (e: RuntimeException) {
                // Best effort: the surface may already be released.
            }
        }
    }

    private fun currentFacts(): AudioRouteState.Facts {
        val audioManager = audioManager
        // A missing manager or a throwing getter yields -1 (mode) or false (flags) instead of
        // failing.
        val mode = audioManager?.let { try { it.mode } catch (e: RuntimeException) { -1 } } ?: -1
        val speakerOn = audioManager?.let { try { it.isSpeakerphoneOn } catch (e: RuntimeException) { false } } ?: false
        val scoOn = audioManager?.let { try { it.isBluetoothScoOn } catch (e: RuntimeException) { false } } ?: false
        // A single heard output wins; otherwise prefer the first media one, then any.
        val current = if (heard.size == 1) {
            heard.first()
        } else {
            heard.firstOrNull { it.usage == AudioAttributes.USAGE_MEDIA } ?: heard.firstOrNull()
        }
        return AudioRouteState.Facts(
            mode,
            speakerOn,
            scoOn,
            current?.deviceType ?: -1,
            current?.deviceName ?: "",
            plannedTypes(),
            current?.usage ?: -1,
            current?.contentType ?: -1,
        )
    }

    private fun discardHeldFrame() {
        hideHeldFrame()
        val bitmap = heldBitmap
        heldBitmap = null
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    private fun finishDeferredOpen() {
        if (released || !openDeferred) return
        val token = deferredToken
        val startMs = deferredStartMs
        // Cleared before preparing, so a second call does nothing.
        openDeferred = false
        // Prepares only if no newer session started since the open was deferred.
        if (token == sessions.generation) {
            prepareCurrent(startMs)
        }
    }

    private fun finishDispose() {
        // Throws if called off the player's application looper.
        check(Looper.myLooper() == player.applicationLooper) { "Player disposal must run on its application looper" }
        if (released) return
        disposeWaitToken++
        PlayerCensus.unwatchTracks(trackWatcher)
        // Set early: emit() becomes a no-op and any re-entry returns at the check above.
        released = true
        resetOutputSizeMeasurement()
        // Drops every callback still pending on the main handler.
        handler.removeCallbacksAndMessages(null)
        if (foregroundId >= 0) {
            AppForeground.unwatch(foregroundId)
            foregroundId = -1
        }
        if (playerKey >= 0) {
            owners.unregister(playerKey)
            playerKey = -1
        }
        // The player and glBound are captured in locals before release begins.
        val releasing = player
        val looper = releasing.applicationLooper
        val bound = glBound
        val confirmed = VideoRelease.attempt(
            { releasing.clearVideoSurface() },
            {
                try {
                    // On SDK 29 and below with GL bound, effects are cleared before stop; a
                    // failure there does not stop the release.
                    if (Build.VERSION.SDK_INT <= 29 && bound) {
                        try {
                            releasing.setVideoEffects(emptyList())
                        } catch (e: RuntimeException) {
                            // Release continues even if the effects cannot be cleared.
                        }
                    }
                    releasing.stop()
                } finally {
                    // release() runs even if stop() throws.
                    releasing.release()
                }
            },
        )
        PlayerCensus.playerReleased()
        // Once release is confirmed, audio tracks or decoders still counted here are closed out in
        // the census.
        if (confirmed && (audioDecodersHere > 0 || audioTracksHere > 0)) {
            forceCloseOurAudio("Lib\u00e9ration native termin\u00e9e : compteurs audio sold\u00e9s apr\u00e8s release.")
        }
        val lease = aiPlaybackLease
        aiPlaybackLease = null
        // A new Handler is used because the main handler's queue was just cleared; the lease is
        // closed only when release was confirmed.
        Handler(looper).post {
            surfaceView.holder.removeCallback(surfaceCallback)
            if (confirmed) {
                lease?.close()
            }
        }
        // Incoming calls stop here; outgoing events already stopped when released was set.
        channel.setMethodCallHandler(null)
        // The pending dispose result is taken once and answered with success or an error depending
        // on confirmation.
        val result = disposeResult
        disposeResult = null
        if (confirmed) {
            try {
                result?.success(null)
            } catch (e: RuntimeException) {
                // The Dart side may already have gone away.
            }
        } else {
            try {
                result?.error("player_release_failed", "Native player release was not confirmed", null)
            } catch (e: RuntimeException) {
                // The Dart side may already have gone away.
            }
        }
    }

    private fun finishPrepare() {
        if (released || disposeStarted || !::player.isInitialized) return
        player.prepare()
        // Playback starts only if it was requested and audio focus has not paused it.
        player.playWhenReady = preparePlayRequested && !pausedByFocus
        armVolumeTrace()
    }

    private fun flushQueuedPrepare() {
        if (!prepareQueued || released || disposeStarted) return
        // With the contrast pipeline and no GL binding yet, waits for the output; prepareQueued
        // stays set so the next surface callback retries.
        if (contrastPipelineInstalled && !glBound && !refreshOutputReady()) return
        prepareQueued = false
        surfaceWaitToken++
        if (bindGlIfNeeded()) {
            finishPrepare()
        } else if (!glBindBroken && contrastPipelineInstalled && !glBound) {
            prepareQueued = true
            armSurfaceTimeout()
        }
    }

    private fun forceCloseOurAudio(message: String) {
        val hadOpen = audioTracksHere > 0 || audioDecodersHere > 0
        // Closes forced here are recorded as owed before the counters are zeroed.
        owedTrackReleases += audioTracksHere
        owedDecoderReleases += audioDecodersHere
        while (audioTracksHere > 0) {
            audioTracksHere--
            PlayerCensus.audioTrackClosed()
        }
        while (audioDecodersHere > 0) {
            audioDecodersHere--
            PlayerCensus.audioDecoderClosed()
        }
        // The diagnostic is sent only if something was actually open.
        if (hadOpen) {
            emit("audioDiag", message)
        }
    }

}
