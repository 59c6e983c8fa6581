package com.renrelix.native_video_player

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioDiagnosis
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioHandoff
import com.renrelix.native_video_player.logic.AudioRouteState
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoCadenceWindow
import com.renrelix.native_video_player.logic.VideoEngine
import com.renrelix.native_video_player.logic.VideoTrackChoice
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@UnstableApi
class NativeVideoView : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    private val appContext: Context
    private var diag: AudioSnapshot
    private var disposeStarted: Boolean = false
    private val handler: Handler

    private val audioManager: AudioManager?
    private val focusListener: AudioManager.OnAudioFocusChangeListener
    private var focusHeld: Boolean = false
    private var pausedByFocus: Boolean = false
    private var preparePlayRequested: Boolean = false
    private var suspended: Boolean = false
    @Volatile private var ffmpegAudioActive = false
    private var ffmpegWatchToken: Int = 0
    private var boxFailure: AacRoute.Failure? = null
    private var castSuspended: Boolean = false
    private var clearVoiceEnabled = false
    private var contrastFallbackPosted = false
    private var lastSentDuration = 0L                 // dernière durée envoyée à Flutter
    private val probeDecoder: AudioProbeProcessor
    private val probeVoice: AudioProbeProcessor
    private val probeSilence: AudioProbeProcessor
    private val probeSink: AudioProbeProcessor
    private var playerKey: Int
    private var released: Boolean = false
    private val sessions: PlaybackSession
    // Dernière position connue d'un VOD.
    private var lastKnownPos = 0L
    private var glZeroSinceMs = 0L
    private val outputSizeSession: AtomicReference<OutputSizeSession?>
    private val renderedFrames: AtomicInteger
    @Volatile private var lastFrameAtMs = 0L
    private var decoderReadyAtMs = 0L
    private var videoDecoderReady = false
    private var videoCadencePublished = false
    private var installFfmpegVideo = false

    private val reconnect: ReconnectGate
    private var contrastBypassReason: String? = null
    // L'AAC de cette chaîne passe par le décodeur de la box.
    @Volatile private var forceBoxAacDecoder = false

    /**
     * Refused while backgrounded. No-op when the FFmpeg fallback already took over, this route is
     * already forced, or the view is released, so each opening switches at most once.
     */
    private fun requestBoxAudioFallback(reason: AacRoute.Reason) {
        if (!AppForeground.allowsReopen()) {
            refuseReopen()
            return
        }
        if (platformAacGaveUp || forceBoxAacDecoder || released) {
            return
        }
        val url = currentUrl
        if (url != null) {
            boxFailure = AacRoute.markFailed(url, reason, PlayerCensus.snapshot(AacRoute.key(url), null).zap)
        }
        forceBoxAacDecoder = true
        ffmpegAudioActive = false
        // Bumping the token makes any pending work that captured the old ffmpegWatchToken value
        // stale.
        ffmpegWatchToken++
        emit("audioDiag", "Repli : ${reason.label} → l'AAC de cette chaîne passe au décodeur de la box" +
            " (cette chaîne seulement${if (AacRoute.sessionWide) ", mode session entière" else ""}).")
        val generation = sessions.generation
        // The reopen runs on the handler. The generation captured above drops it if another
        // opening happened first.
        handler.post {
            // Ignoré si le lecteur a été libéré ou si une autre ouverture a eu lieu entre-temps.
            if (!released && generation == sessions.generation) {
                cancelRetry()
                // A zero position does not overwrite the saved VOD position.
                if (vodMode && player.currentPosition > 0) {
                    lastKnownPos = player.currentPosition
                }
                emit("buffering", true)
                openCurrent(if (vodMode) lastKnownPos else null)
            }
        }
    }

    /**
     * Returns true when a direct-output reopen is posted or already pending. Returns false when
     * nothing will happen: no contrast pipeline, released, disposing, already bypassed, no URL,
     * backgrounded or casting.
     */
    private fun requestContrastDirectFallback(reason: String?): Boolean {
        if (!contrastPipelineInstalled || released || disposeStarted) {
            return false
        }
        // Une réouverture est déjà en attente.
        if (contrastFallbackPosted) {
            return true
        }
        val url = currentUrl
        if (contrastBypassReason != null || released || url == null ||
            !AppForeground.allowsReopen() || castSuspended
        ) {
            return false
        }
        contrastBypassReason = reason
        // Set before emitImageCaps() so the image capabilities sent to Flutter already reflect the
        // bypass.
        aiHdrOrDrm = true
        contrastFallbackPosted = true
        emitImageCaps()
        val generation = sessions.generation
        handler.post {
            // The URL is checked as well as the generation, so a zap to another channel cancels
            // this reopen.
            if (!released && !disposeStarted && generation == sessions.generation && url == currentUrl) {
                contrastFallbackPosted = false
                if (AppForeground.allowsReopen() && !castSuspended) {
                    cancelRetry()
                    val wasFocusPaused = pausedByFocus
                    // Counts as playing when paused only by focus loss, so the reopened player
                    // keeps the intent to resume.
                    val wasPlaying = player.playWhenReady || wasFocusPaused
                    val startAt = if (vodMode) {
                        // Never restarts earlier than the last known position, even if the failing
                        // player reports less.
                        player.currentPosition.coerceAtLeast(lastKnownPos)
                    } else {
                        null
                    }
                    emit("reopen", null)
                    if (vodMode) {
                        lastKnownPos = startAt ?: 0L
                    }
                    // Reconstruit le lecteur puis rouvre la chaîne à la même position.
                    rebuildPlayer()
                    openCurrent(startAt, wasPlaying, wasFocusPaused)
                }
            }
        }
        return true
    }

    // Levé quand le décodeur AAC de la box a échoué : repli FFmpeg pour cette ouverture.
    @Volatile private var platformAacGaveUp = false

    /**
     * Only applies when the platform AAC decoder is preferred. Fires at most once per opening, and
     * not when FFmpeg audio is already active.
     */
    private fun requestFfmpegAfterPlatformFailure() {
        if (!AppForeground.allowsReopen()) {
            refuseReopen()
            return
        }
        if (!AudioFixes.preferPlatformAac || platformAacGaveUp || released || ffmpegAudioActive) {
            return
        }
        platformAacGaveUp = true
        ffmpegWatchToken++
        diag = diag.copy(
            audioOutputWarning = "Le décodeur AAC de la box a échoué. Repli FFmpeg pour cette ouverture.",
        )
        val generation = sessions.generation
        handler.post {
            if (!released && generation == sessions.generation) {
                cancelRetry()
                if (vodMode && player.currentPosition > 0) {
                    lastKnownPos = player.currentPosition
                }
                emit("buffering", true)
                openCurrent(if (vodMode) lastKnownPos else null)
            }
        }
    }

    private val surfaceView: SurfaceView
    private val holdView: ImageView
    private var currentUrl: String? = null
    private val videoCadenceWindow: VideoCadenceWindow
    private var lastVideoCadencePollMs = 0L
    private val postedOutputSize: AtomicReference<ObservedOutputSize?>
    private var lastReportedOutputSize: MeasuredVideoSize? = null
    private var lastReportedOutputOrigin: String? = null
    @Volatile private var aiHdrOrDrm: Boolean = false
    @Volatile private var contrastPipelineInstalled: Boolean = false
    private var ffmpegRendererInstalled = false
    private var lastDiagText: String? = null   // anti-bavardage du canal
    private var diagCapsSent = false
    private var pendingRetry: Runnable? = null
    private var focusRequest: AudioFocusRequest? = null

    private val outputCaps: String

    private var preferredEngine: VideoEngine
    private var videoEngine: VideoEngine

    @Volatile private var preferSoftwareVideo = false

    private lateinit var player: ExoPlayer

    /**
     * Does nothing when Media3 manages focus itself. The first policy call decides whether to ask
     * at all. The second turns the system result into the held state.
     */
    private fun requestOwnFocus() {
        if (AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus)) {
            return
        }
        val am = audioManager ?: return
        if (!AudioFocusPolicy.onRequest(focusHeld, 1).asked) return
        val result = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(
                        if (clearVoiceEnabled) android.media.AudioAttributes.CONTENT_TYPE_SPEECH
                        else android.media.AudioAttributes.CONTENT_TYPE_MOVIE
                    )
                    .build()
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setWillPauseWhenDucked(false)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(focusListener, handler)
                    .build()
                focusRequest = req
                am.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(
                    focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
            }
        } catch (_: RuntimeException) {
            // An exception from the audio manager counts as a failed request, not a crash.
            AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        val out = AudioFocusPolicy.onRequest(false, result)
        focusHeld = out.held
        // Regaining focus clears the focus-pause, so a later loss can set it again.
        if (out.held) pausedByFocus = false
        out.line?.let { emit("audioDiag", it) }
    }

    private fun resetOutputSizeMeasurement() {
        outputSizeSession.set(null)
        postedOutputSize.set(null)
        lastReportedOutputSize = null
        lastReportedOutputOrigin = null
    }

    /**
     * Clears every per-opening picture measurement so counts from the previous stream never carry
     * into the new one.
     */
    private fun resetPictureClock() {
        glZeroSinceMs = 0L
        resetOutputSizeMeasurement()
        resetVideoCadence()
        emit("videoQualityReset", null)
        renderedFrames.set(0)
        lastFrameAtMs = 0L
        videoDecoderReady = false
        decoderReadyAtMs = 0L
    }

    private fun resetVideoCadence() {
        videoCadenceWindow.reset()
        lastVideoCadencePollMs = 0L
        // Flutter is told to clear the cadence only if one was shown, which avoids repeated null
        // events.
        if (videoCadencePublished) {
            emit("videoCadence", null)
        }
        videoCadencePublished = false
    }

    /**
     * Returns early when the engine, software flag, FFmpeg renderer and contrast pipeline already
     * match the preferred engine. The player is rebuilt only when the installed renderers must
     * change.
     */
    private fun restorePreferredEngine() {
        if (videoEngine == preferredEngine && preferSoftwareVideo == (preferredEngine == VideoEngine.SOFTWARE) &&
            ffmpegRendererInstalled == (preferredEngine == VideoEngine.FFMPEG && ffmpegVideoReady) &&
            contrastPipelineInstalled == useContrastPipeline(
                preferredEngine == VideoEngine.FFMPEG && ffmpegVideoReady,
            )
        ) {
            return
        }
        videoEngine = preferredEngine
        preferSoftwareVideo = preferredEngine == VideoEngine.SOFTWARE
        val installFfmpeg = preferredEngine == VideoEngine.FFMPEG && ffmpegVideoReady
        if (installFfmpeg != ffmpegRendererInstalled || contrastPipelineInstalled != useContrastPipeline(installFfmpeg)) {
            installFfmpegVideo = installFfmpeg
            rebuildPlayer()
        }
        emitEngine()
        emitImageCaps()
    }

    private fun resumeAfterForeground() {
        // VOD is not resumed here.
        if (vodMode) {
            return
        }
        // Une autre chaîne détient la sortie son : on ne rouvre pas celle-ci.
        val activeOwner = owners.owner
        // A negative playerKey skips the ownership check.
        if (playerKey >= 0 && activeOwner != null && activeOwner != playerKey) {
            return
        }
        resumeFromBackground()
    }

    /**
     * suspended is cleared before the URL check, so a suspension with nothing open is still ended.
     */
    private fun resumeFromBackground() {
        if (released || !suspended || castSuspended) return
        suspended = false
        if (currentUrl == null) return
        emit(
            "audioDiag",
            "Retour : chaîne rouverte proprement (nouveau décodeur, nouvelle sortie son)."
        )
        val plan = AudioHandoff.resume(vodMode, lastKnownPos)
        emit("audioDiag", plan.line)
        if (holdView.visibility != View.VISIBLE) emit("buffering", true)
        openCurrent(plan.startPositionMs)
        // Armed after openCurrent so the watch covers the new opening.
        armFfmpegReadyWatchdog()
    }

    // Type et nom du périphérique de sortie d'une lecture ; (-1, "") quand il est inconnu.
    internal fun routedOf(info: AudioPlaybackConfiguration): Pair<Int, String> {
        // audioDeviceInfo needs Android 12 (S). Older versions report unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return -1 to ""
        return try {
            val d = info.audioDeviceInfo ?: return -1 to ""
            d.type to AudioRouteState.safeName(d.productName?.toString())
        } catch (_: Throwable) {
            -1 to ""
        }
    }

    private fun sampleVideoCadence() {
        if (player.isPlaying && player.playbackState == Player.STATE_READY && AppForeground.allowsReopen()) {
            val now = SystemClock.elapsedRealtime()
            // Au plus un relevé toutes les 2 s ; une horloge qui recule force un nouveau relevé.
            if (now >= lastVideoCadencePollMs && now - lastVideoCadencePollMs < 2000L) {
                return
            }
            lastVideoCadencePollMs = now
            val counters = player.videoDecoderCounters
            if (counters == null) {
                resetVideoCadence()
                return
            }
            // Media3 decoder counters are written on the playback thread. ensureUpdated() makes
            // their latest values visible before reading.
            counters.ensureUpdated()
            val cadence = videoCadenceWindow.sample(
                counters, now,
                counters.renderedOutputBufferCount, counters.droppedBufferCount, true,
            )
            // No cadence yet: any shown value is withdrawn instead of left stale.
            if (cadence == null) {
                if (videoCadencePublished) {
                    emit("videoCadence", null)
                }
                videoCadencePublished = false
                return
            }
            videoCadencePublished = true
            emit(
                "videoCadence",
                mapOf(
                    "renderedFrames" to cadence.renderedFrames,
                    "droppedFrames" to cadence.droppedFrames,
                    "windowMs" to cadence.windowMs,
                ),
            )
            return
        }
        resetVideoCadence()
    }

    private fun scheduleRetry(delayMs: Long, generation: Int) {
        // Only one retry is ever pending. The previous one is cancelled before the new one is
        // posted.
        cancelRetry(false)
        val url = currentUrl
        val retry = Runnable {
            // The retry is dropped if the view was released or disposed, another opening happened,
            // the URL changed, or casting took over.
            if (!released && !disposeStarted && generation == sessions.generation && url == currentUrl &&
                !castSuspended
            ) {
                if (!AppForeground.allowsReopen()) {
                    refuseReopen()
                    return@Runnable
                }
                // The reconnect gate decides whether this firing may actually reopen.
                if (reconnect.onRetryFired()) {
                    emit("reconnecting", false)
                    // Reopens with the play and focus-pause intent in force when the retry fires.
                    openCurrent(if (vodMode) lastKnownPos else null, preparePlayRequested, pausedByFocus)
                }
            }
        }
        pendingRetry = retry
        handler.postDelayed(retry, delayMs)
    }

    // Hauteur de l'écran en paysage ; à défaut, celle de la vue ou de l'affichage.
    private fun screenHeightPx(): Int {
        // A view not yet laid out has height 0, so display metrics are used.
        var height = surfaceView.height.takeIf { it > 0 }
            ?: appContext.resources.displayMetrics.heightPixels
        try {
            val display = surfaceView.display
            val size = if (display != null) {
                Util.getCurrentDisplayModeSize(appContext, display)
            } else {
                Util.getCurrentDisplayModeSize(appContext)
            }
            height = VideoTrackChoice.landscapeDisplayHeight(size.x, size.y, height)
        } catch (_: RuntimeException) {
        }
        return height
    }

    internal fun sendAudioDiag() {
        // Reading isPlaying may throw. The report then shows not playing.
        val playing = try {
            player.isPlaying
        } catch (_: RuntimeException) {
            false
        }
        val url = currentUrl
        diag = diag.copy(
            clearVoice = clearVoiceEnabled,
            skipSilence = player.skipSilenceEnabled,
            speed = player.playbackParameters.speed,
            census = if (url != null) PlayerCensus.snapshot(AacRoute.key(url), boxFailure) else null,
            probeEnabled = AudioFixes.probe,
            probeLastAccepted = probeDecoder.lastAccepted,
            probeUsefulFrames = probeDecoder.usefulFrames,
            probeLastReject = if (AudioFixes.probe) probeDecoder.lastReject else null,
            owner = ownerNow(),
            path = AudioRouteState.pathLine(currentFacts()),
            playing = playing,
        )
        val text = StringBuilder()
        text.append(AudioDiagnosis.describe(diag))
        for (verdict in AudioDiagnosis.verdicts(diag)) {
            text.append("\n→ ")
            text.append(verdict)
        }
        // Duplicate reports are compared after redaction and before the capabilities are appended,
        // so the one-time suffix never defeats deduplication.
        var report = AudioDiagnosis.redact(text.append("\n").append(AudioDiagnosis.report(diag)).toString())
        if (report == lastDiagText) {
            return
        }
        lastDiagText = report
        // Les capacités de sortie ne sont jointes qu'au premier rapport.
        if (!diagCapsSent) {
            diagCapsSent = true
            report = "$report\n$outputCaps"
        }
        emit("audioDiag", report)
    }

    private fun sendDurationIfChanged() {
        val duration = player.duration
        // Unknown (C.TIME_UNSET) and zero durations are not sent. A duration is re-sent only when
        // it changes, e.g. 0 → 3 600 000 → 3 600 000 emits once.
        if (duration != C.TIME_UNSET && duration > 0L && duration != lastSentDuration) {
            lastSentDuration = duration
            emit("duration", duration)
        }
    }

    /**
     * All four probe points are switched together so their readings stay comparable.
     */
    private fun setProbeEnabled(enabled: Boolean) {
        probeDecoder.enabled = enabled
        probeVoice.enabled = enabled
        probeSilence.enabled = enabled
        probeSink.enabled = enabled
    }

    private var vodMode = false
}
