/*
 * Hosts a Flutter platform view that owns a SurfaceView, a hold-frame ImageView drawn above it and
 * a Media3 ExoPlayer, and answers the Dart commands that arrive on the per-view method channel. A
 * setUrl command goes through openCurrent, which calls silenceForHandoff to start a new session
 * generation, lets the audio gate either prepare now or defer until earlier AudioTracks close, and
 * then passes through prepareCurrent and queueOrPrepare to finishPrepare. When the contrast
 * (OpenGL) pipeline is installed, that last step waits for the surface and the GL binding.
 * Analytics callbacks count only when fresh() places them in the open session, and posted work
 * compares sessions.generation and per-purpose tokens so that stale work is dropped. Failures move
 * playback to the direct picture path, another video engine, another AAC decoder or a timed
 * reconnect. Disposal runs on the player's application looper in two steps, beginDispose then
 * finishDispose.
 */
package com.renrelix.native_video_player

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.Display
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.AudioAttributes as Media3AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.renrelix.native_video_player.ai.AiPictureEngine
import com.renrelix.native_video_player.ai.AiPictureStatus
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioDiagnosis
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioHandoff
import com.renrelix.native_video_player.logic.AudioRouteState
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.AudioSpectrum
import com.renrelix.native_video_player.logic.AudioStages
import com.renrelix.native_video_player.logic.CodecOrder
import com.renrelix.native_video_player.logic.DecoderFallback
import com.renrelix.native_video_player.logic.DisplayModeOption
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.FrameCopyGate
import com.renrelix.native_video_player.logic.FrameRateMatch
import com.renrelix.native_video_player.logic.GlSurfaceGate
import com.renrelix.native_video_player.logic.HeldFrame
import com.renrelix.native_video_player.logic.HybridHdr
import com.renrelix.native_video_player.logic.LowRamBuffer
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import com.renrelix.native_video_player.logic.NamedCodec
import com.renrelix.native_video_player.logic.PictureHealth
import com.renrelix.native_video_player.logic.PictureSignal
import com.renrelix.native_video_player.logic.PictureTune
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ProbeAttach
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.SpokenCandidate
import com.renrelix.native_video_player.logic.SpokenTrackChoice
import com.renrelix.native_video_player.logic.VideoCadenceWindow
import com.renrelix.native_video_player.logic.VideoCandidate
import com.renrelix.native_video_player.logic.VideoEngine
import com.renrelix.native_video_player.logic.VideoOutputMeasurement
import com.renrelix.native_video_player.logic.VideoRelease
import com.renrelix.native_video_player.logic.VideoSurfaceBuffer
import com.renrelix.native_video_player.logic.VideoSurfaceSize
import com.renrelix.native_video_player.logic.VideoTrackChoice
import com.renrelix.native_video_player.logic.VolumeTrace
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView
import java.util.HashSet
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.roundToInt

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
        /**
         * Delay before the check posted by armFfmpegReadyWatchdog runs onFfmpegWatchdog for the
         * session it was armed in.
         */
        private const val FFMPEG_READY_TIMEOUT_MS = 8000L

        /**
         * Lazy, so the native library is queried once per process on first read and every view
         * shares the answer.
         */
        internal val ffmpegReady: Boolean by lazy { FfmpegLibrary.isAvailable() }
        /**
         * Read by preferFfmpegFor for AAC. The && short-circuits, so the format query is skipped
         * whenever the library is unavailable.
         */
        private val ffmpegAac: Boolean by lazy {
            ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AAC)
        }
        /**
         * Consulted by preferFfmpegFor for MPEG layer II audio, unless forceBoxAacDecoder is set
         * for the current stream.
         */
        private val ffmpegMp2: Boolean by lazy {
            ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2)
        }
        /**
         * Only H.264 support is checked here. This value gates the FFMPEG engine in applyEngine,
         * setEngine, restorePreferredEngine and the caps sent to Dart.
         */
        val ffmpegVideoReady: Boolean by lazy {
            ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.VIDEO_H264)
        }
        /**
         * Shared by every view. Each view registers a callback that silences it, claims ownership
         * when it opens, and compares owners.owner with its own playerKey before playing, unmuting
         * or resuming.
         */
        val owners = ExclusiveAudio()

        /**
         * Normalises a channel count. Example: Format.NO_VALUE (-1) gives 0, and 6 stays 6.
         */
        private fun onAudioInputFormatKnown(
                channelCount: Int,
        ): Int {
            if (channelCount != Format.NO_VALUE && channelCount >= 0) return channelCount
            return 0
        }

        /**
         * Stores the preferred audio language on the view even when it is null, so a later
         * prepareCurrent and SpokenTrackChoice see it cleared. The track parameters are left
         * untouched when neither language is given.
         */
        private fun applyPreferredTracks(view: NativeVideoView, call: MethodCall) {
            view.prefAudio = call.argument<String>("preferredAudio")
            val text = call.argument<String>("preferredText")
            if (view.prefAudio == null && text == null) return
            // Built up from the current parameters, so existing overrides and other settings
            // survive and only the language preferences change.
            view.player.trackSelectionParameters =
                    view.player.trackSelectionParameters.buildUpon().also {
                        if (view.prefAudio != null) it.setPreferredAudioLanguage(view.prefAudio)
                        if (text != null) it.setPreferredTextLanguage(text)
                    }.build()
        }

        /**
         * Runs on the main thread after a surface create or change. With GL bound, any change of
         * the surface frame from the size recorded at bind time moves playback to the direct path.
         * Without GL, a queued prepare is flushed only when no new buffer size had to be applied.
         */
        private val onOutputSurfaceChangedCallback: NativeVideoView.() -> Unit = {
            if (!released && !disposeStarted && this::player.isInitialized && refreshOutputReady()) {
                if (glBound) {
                    val bounds = surfaceView.holder.surfaceFrame
                    if (bounds.width() != boundWidth || bounds.height() != boundHeight) {
                        // The effects were bound at boundWidth×boundHeight, so a different frame
                        // size abandons the contrast pipeline with the reason "surface".
                        requestContrastDirectFallback("surface")
                    }
                } else if (!applyPendingBufferSize() && prepareQueued) {
                    flushQueuedPrepare()
                }
            }
        }

        /**
         * Reopens at the default position (null start) only if the error token still matches the
         * current generation, so a failure from an older session is ignored.
         */
        private val onPlayerErrorCallback: NativeVideoView.(Int) -> Unit = { token ->
            if (!released && token == sessions.generation) openCurrent(null)
        }

        /**
         * Forces an immediate frame copy on the first rendered frame, bypassing the 4-second
         * spacing in maybeCopyFrame.
         */
        private val onRenderedFirstFrameCallback: NativeVideoView.() -> Unit = {
            if (!released) maybeCopyFrame(true)
        }

        /**
         * The candidate was computed from an earlier tracks snapshot, so the group type and index
         * are re-validated against currentTracks before the audio override is applied.
         */
        private val onTracksChangedCallback: NativeVideoView.(Int, SpokenCandidate) -> Unit = { token, candidate ->
            if (!released && token == sessions.generation) {
                val p = player
                val group = p.currentTracks.groups.getOrNull(candidate.group)
                if (group != null && group.type == C.TRACK_TYPE_AUDIO && candidate.index in 0 until group.length) {
                    // Audio is re-enabled in the same parameter build, so an earlier disable of
                    // the audio type cannot hide the chosen track.
                    p.trackSelectionParameters = p.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                        .setOverrideForType(
                            TrackSelectionOverride(group.mediaTrackGroup, candidate.index),
                        ).build()
                }
            }
        }

        // Entry points of the posted actions and lambdas of the Java classes View*Runnable,
        // View*Function, ViewValueSupplier and AudioFocusListener.
        @JvmStatic fun onFfmpegWatchdog(token: Int, view: NativeVideoView, generation: Int) = view.run {
            // Acts only if no later arm or cancel has bumped ffmpegWatchToken and the session is
            // unchanged. Example: armed as token 3 in generation 5, a setUrl that moves to
            // generation 6 makes this a no-op.
            if (token == ffmpegWatchToken && !released && generation == sessions.generation) {
                // AudioHandoff decides from whether FFmpeg audio is active, whether READY was
                // reached this session, whether a box or platform AAC route is already in force,
                // and whether the player is READY now.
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
        }
        /**
         * Runs 800 ms after armSurfaceTimeout. Any flush, re-arm or session change invalidates it
         * through surfaceWaitToken or the generation.
         */
        @JvmStatic fun onSurfaceTimeout(token: Int, view: NativeVideoView, generation: Int) = view.run {
            if (token != surfaceWaitToken || !prepareQueued || released || disposeStarted ||
                generation != sessions.generation
            ) return@run
            // The surface became ready in the meantime, so the queued prepare goes through the
            // normal flush path, including the GL bind.
            if (refreshOutputReady()) {
                flushQueuedPrepare()
                return@run
            }
            // The surface never became ready: drop the contrast pipeline and prepare directly.
            prepareQueued = false
            if (contrastPipelineInstalled) {
                // An earlier bypass reason is kept. "surface" is recorded only when none was set.
                contrastBypassReason = contrastBypassReason ?: "surface"
                contrastPipelineInstalled = false
                // Dart is told that contrast is no longer available before playback starts on the
                // direct path.
                emitImageCaps()
            }
            finishPrepare()
        }
        /**
         * Entry for the no-frames abandon. It is a no-op once disposal has begun.
         */
        @JvmStatic fun requestNoFramesFallback(view: NativeVideoView) = view.run {
            if (!released && !disposeStarted) {
                requestContrastDirectFallback("no_frames")
            }
        }
        /**
         * Completes a pending disposal. It does nothing unless beginDispose has started and
         * finishDispose has not yet run.
         */
        @JvmStatic fun finishDisposeIfIdle(view: NativeVideoView) = view.run {
            if (!released && disposeStarted) {
                finishDispose()
            }
        }
        /**
         * Emits a GL-measured output size only while it still belongs to the live session. The
         * OutputSizeSession is compared by identity, and the player, generation and URL must all
         * still match.
         */
        @JvmStatic @JvmName("reportGlOutputSize")
        internal fun reportGlOutputSize(view: NativeVideoView, session: OutputSizeSession, size: MeasuredVideoSize) = view.run {
            if (!released &&
                    !disposeStarted &&
                    !suspended &&
                    !castSuspended &&
                    ::player.isInitialized &&
                    outputSizeSession.get() === session &&
                    player === session.owner &&
                    sessions.generation == session.generation &&
                    currentUrl == session.url
            ) {
                emitMeasuredOutputSize(size, "gl_output")
            }
        }
        /**
         * Merges one probe stage reading into the diagnostics and resends them. A new reading for
         * an existing stage id replaces the old one.
         */
        @JvmStatic fun recordProbe(view: NativeVideoView, stage: String, judgement: AudioSpectrum.Judgement) = view.run {
            if (released) return@run
            // associateBy keys the stages by id, and + overwrites the entry for this stage or adds
            // it.
            val updated = diag.stages.associateBy { it.id } + (stage to AudioStages.Reading(stage, judgement))
            // Stages are re-sorted into AudioStages.ORDER, and any id not listed there is dropped.
            val ordered = AudioStages.ORDER.mapNotNull { updated[it] }
            // The decoder stage's verdict wins, else the last stage's.
            val aggregate = ordered.firstOrNull { it.id == "decodeur" }?.judgement
                ?: ordered.lastOrNull()?.judgement
            // Example: with readings for "decodeur" and "audiotrack", the spectrum takes the
            // decodeur judgement even when audiotrack arrived later.
            diag = diag.copy(stages = ordered, spectrum = aggregate)
            sendAudioDiag()
            emit("audioProbe", stage)
        }
        /**
         * Reopens the stream after requestBoxAudioFallback has set forceBoxAacDecoder, so the new
         * open picks the box AAC decoder.
         */
        @JvmStatic fun runBoxAudioFallback(generation: Int, view: NativeVideoView) = view.run {
            // Ignoré si le lecteur a été libéré ou si une autre ouverture a eu lieu entre-temps.
            if (!released && generation == sessions.generation) {
                cancelRetry()
                // A position of 0 is not trusted, so the previously saved lastKnownPos is kept in
                // that case.
                if (vodMode && player.currentPosition > 0) {
                    lastKnownPos = player.currentPosition
                }
                emit("buffering", true)
                // VOD resumes from the saved position. Live passes null and starts at the default
                // position.
                openCurrent(if (vodMode) lastKnownPos else null)
            }
        }
        /**
         * Same reopen sequence as runBoxAudioFallback, used once requestFfmpegAfterPlatformFailure
         * has set platformAacGaveUp so that the next open routes AAC to FFmpeg.
         */
        @JvmStatic fun requestFfmpegFailureCallback(generation: Int, view: NativeVideoView) = view.run {
            if (!released && generation == sessions.generation) {
                cancelRetry()
                if (vodMode && player.currentPosition > 0) {
                    lastKnownPos = player.currentPosition
                }
                emit("buffering", true)
                openCurrent(if (vodMode) lastKnownPos else null)
            }
        }
        /**
         * After a behind-live-window error, seekToDefaultPosition moves to the live edge and
         * prepare restarts loading, but only if no newer session has opened.
         */
        @JvmStatic fun rejoinLiveWindow(generation: Int, view: NativeVideoView) = view.run {
            if (sessions.generation == generation) {
                player.seekToDefaultPosition()
                player.prepare()
            }
        }
        /**
         * Runs after requestContrastDirectFallback has set contrastBypassReason. The reopen
         * therefore builds a player without the contrast pipeline.
         */
        @JvmStatic fun contrastDirectFallback(view: NativeVideoView, generation: Int, url: String?) = view.run {
            if (!released && !disposeStarted && generation == sessions.generation && url == currentUrl) {
                // The posted flag is cleared first, even when the reopen is refused below, so
                // considerPictureFallback and later requests are no longer blocked by it.
                contrastFallbackPosted = false
                if (AppForeground.allowsReopen() && !castSuspended) {
                    cancelRetry()
                    val wasFocusPaused = pausedByFocus
                    // A session paused only by focus loss counts as playing, and wasFocusPaused is
                    // passed as resume so the reopened session stays paused by focus.
                    val wasPlaying = player.playWhenReady || wasFocusPaused
                    val startAt = if (vodMode) {
                        // Example: after an error currentPosition reads 0 while lastKnownPos is
                        // 120000, so the reopen starts at 120000.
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
                    // rebuildPlayer renews the surface because the old player had the pipeline
                    // installed. attachToSurface then recomputes contrastPipelineInstalled as
                    // false, since a bypass reason is now set.
                    openCurrent(startAt, wasPlaying, wasFocusPaused)
                }
            }
        }
        /**
         * Retry entry. The URL check drops a retry that was scheduled for a stream setUrl has
         * since replaced, and a cast suspension blocks it.
         */
        @JvmStatic fun dispatchScheduleRetry(view: NativeVideoView, generation: Int, url: String?) = view.run {
            if (!released && !disposeStarted && generation == sessions.generation && url == currentUrl &&
                !castSuspended
            ) {
                // While the app forbids reopening, the refusal is logged and the retry is dropped,
                // not rescheduled.
                if (!AppForeground.allowsReopen()) {
                    refuseReopen()
                    return@run
                }
                // The reconnect gate decides whether this firing still counts. Its false answer
                // leaves the view unchanged.
                if (reconnect.onRetryFired()) {
                    emit("reconnecting", false)
                    // The play request and focus-pause state saved before the failure are carried
                    // into the reopened session.
                    openCurrent(if (vodMode) lastKnownPos else null, preparePlayRequested, pausedByFocus)
                }
            }
        }
        /**
         * The status may arrive from the AI engine off the main thread, so it is reposted.
         * Statuses from an older session or after the pipeline is gone are dropped by the
         * sessionId check. The returned Boolean is Handler.post's result.
         */
        @JvmStatic fun onAiPictureStatus(view: NativeVideoView, status: AiPictureStatus): Boolean = view.run {
            handler.post {
                if (!released && !disposeStarted && contrastPipelineInstalled &&
                    status.sessionId == aiSessionId
                ) {
                    emit("aiPicture", status.toMap())
                }
            }
        }
        /**
         * The adapters from here to the end of the companion each forward a single call to the
         * view or its player. Those returning Any hand back whatever the forwarded call returns.
         */
        @JvmStatic fun handleRenderedFirstFrame(view: NativeVideoView) = view.onRenderedFirstFrameCallback()
        @JvmStatic fun dispatchOutputSurfaceChanged(view: NativeVideoView) = view.onOutputSurfaceChangedCallback()
        @JvmStatic fun runEmitImageCaps(view: NativeVideoView) = view.emitImageCaps()
        @JvmStatic fun bindGlOn(view: NativeVideoView) = view.bindGlIfNeeded()
        @JvmStatic fun maybeCopyFrameCallback(view: NativeVideoView) = view.maybeCopyFrame(force = true)
        @JvmStatic fun handlePlayerError(token: Int, view: NativeVideoView) = view.onPlayerErrorCallback(token)
        @JvmStatic fun runAudioFocusChange(change: Int, view: NativeVideoView) = view.onAudioFocusChange(change)
        /**
         * Focus changes are moved onto the view's handler before they are acted on.
         */
        @JvmStatic fun handleAudioFocus(change: Int, view: NativeVideoView) = view.handler.post(ViewIndexRunnable(change, view, 3))
        @JvmStatic fun onTrackWatch(liveTracks: Int, view: NativeVideoView): Any = view.trackWatcher(liveTracks)
        @JvmStatic fun emitAppBackground(view: NativeVideoView, background: Boolean): Any = view.emit("appBackground", background)
        @JvmStatic fun postVideoDiag(view: NativeVideoView, line: String) = view.handler.post(ViewTextRunnable(view, 0, line))
        @JvmStatic fun emitVideoDiag(view: NativeVideoView, line: String) = view.emit("videoDiag", line)
        /**
         * True only when both target dimensions strictly exceed the source. Example: a 1920×1080
         * target with a 1280×720 source gives true, and a 1920×720 source gives false.
         */
        @JvmStatic fun allowsAiUpscale(width: Int, view: NativeVideoView, height: Int) =
            view.aiTargetWidth > width && view.aiTargetHeight > height
        @JvmStatic fun runSilenceForHandoff(view: NativeVideoView): Any = view.silenceForHandoff()
        @JvmStatic fun runSuspendForBackground(view: NativeVideoView): Any = view.suspendForBackground()
        @JvmStatic fun runResumeAfterForeground(view: NativeVideoView): Any = view.resumeAfterForeground()
        @JvmStatic fun readAiHdrOrDrm(view: NativeVideoView) = view.aiHdrOrDrm
        @JvmStatic fun readContentFps(view: NativeVideoView) = view.contentFps.toDouble()
        @JvmStatic fun readAiSessionId(view: NativeVideoView) = view.aiSessionId
        @JvmStatic fun readAiSourceKnown(view: NativeVideoView) = view.aiSourceKnown
        @JvmStatic fun clearPlayerSurface(player: ExoPlayer): Any = player.clearVideoSurface()
    }

    /**
     * Identifies the player session an output size was measured for.
     */
    class OutputSizeSession(
        val generation: Int,
        val url: String,
        val owner: ExoPlayer,
        val glPipeline: Boolean,
    )

    /**
     * Snapshot of an audio route: the audio attributes (usage, content type),
     * the output device (type and name) and the uid.
     */
    data class Heard(val usage: Int, val contentType: Int, val deviceType: Int, val deviceName: String, val uid: Int)

    /**
     * A data class, so postedOutputSize deduplicates on equality. OutputSizeSession is a plain
     * class, so its part of the comparison is by identity: the same numbers from a new session
     * still count as new.
     */
    internal data class ObservedOutputSize(val session: OutputSizeSession, val size: MeasuredVideoSize)

    /**
     * Acquired once in prepareCurrent and closed on the old player's looper in finishDispose, only
     * when the release was confirmed.
     */
    private var aiPlaybackLease: AutoCloseable? = null
    /**
     * Set to the session generation in silenceForHandoff. It is read through the lambdas given to
     * the AI engine and compared with incoming AI statuses.
     */
    @Volatile private var aiSessionId = 0
    /**
     * False until a video input format is seen for the current URL. setUrl with a new URL resets
     * it.
     */
    @Volatile private var aiSourceKnown = false
    /**
     * Set by updateContrastSurfaceSize to the contrast buffer height, or to the view height when
     * there is no contrast buffer. It bounds AI upscaling.
     */
    @Volatile private var aiTargetHeight = 0
    /**
     * Width counterpart of aiTargetHeight, used the same way by the upscale check.
     */
    @Volatile private var aiTargetWidth = 0
    /**
     * Once true, onTracksChanged makes no automatic audio choice for this session. It is set by a
     * user selectTrack, an existing override or a pick.
     */
    private var audioChosenForSession = false
    /**
     * Audio decoders opened by this view and not yet released, mirrored in PlayerCensus.
     * forceCloseOurAudio zeroes it and moves the count to owedDecoderReleases.
     */
    private var audioDecodersHere = 0
    /**
     * AudioTracks opened by this view and not yet released. The last one closing during a pending
     * disposal posts work to the main thread.
     */
    private var audioTracksHere = 0
    /**
     * Number of behind-live-window recoveries since the last READY or first frame, capped by
     * maxBehindLive before errors go to the reconnect path.
     */
    private var behindLiveCount = 0
    /**
     * True while setVideoEffects runs, so surface callbacks triggered during the bind do not post
     * a second bind.
     */
    private var bindingGl = false
    /**
     * Latest bandwidth estimate from a fresh event. Together with bytesLoaded it feeds
     * VideoTrackChoice.bandwidthForChoice.
     */
    private var bitrateEstimate = 0L
    /**
     * Surface frame height recorded when GL was bound. Zero means not bound.
     */
    private var boundHeight = 0
    private var boundWidth = 0
    /**
     * The AAC route failure that applies to the current stream, from AacRoute.decideForOpen at
     * setUrl or from markFailed. It is included in the census snapshot of the diagnostics.
     */
    private var boxFailure: AacRoute.Failure? = null
    private var bytesLoaded = 0L
    /**
     * Set by suspendForCast. While true, reopen, retry and resume paths refuse through
     * refuseReopen or their own checks.
     */
    private var castSuspended = false
    /** Cached "Clear Voice" choice. */
    private var clearVoiceEnabled = false
    /**
     * Frame rate of the current video input, or 0 when unknown. It is used for display mode
     * matching and read by the AI engine.
     */
    @Volatile private var contentFps = 0f
    /**
     * Non-null disables the contrast pipeline for the current URL. setUrl with a different URL
     * clears it. Values include "surface", "no_frames", "processing_error" and the PictureTune
     * reasons.
     */
    private var contrastBypassReason: String? = null
    /**
     * Ensures that only one contrast fallback reopen is pending at a time. silenceForHandoff and
     * the fallback itself clear it.
     */
    private var contrastFallbackPosted = false
    /** Whether the current player was built with the contrast (OpenGL) pipeline. */
    @Volatile private var contrastPipelineInstalled = false
    /**
     * The contrast setting last received from Dart. The pipeline is used only if it is true and no
     * bypass reason or FFmpeg video renderer is in the way.
     */
    private var contrastRequested = false
    /**
     * Fixed buffer size currently applied to the surface for the contrast pipeline, or null when
     * the surface follows its layout size.
     */
    private var contrastSurfaceBuffer: VideoSurfaceBuffer? = null
    private var currentUrl: String? = null
    /**
     * Epoch sent with setUrl and echoed back as "ack" on each open.
     */
    private var dartEpoch: Int? = null
    /**
     * Time the video decoder was initialised, used for the black-picture check. 0 means not ready,
     * which makes the elapsed time 0.
     */
    private var decoderReadyAtMs = 0L
    /**
     * Start position saved for an open deferred by the audio gate.
     */
    private var deferredStartMs: Long? = null
    /**
     * Session generation the deferred open belongs to. A later session makes finishDeferredOpen
     * skip it.
     */
    private var deferredToken = 0
    /**
     * The output capabilities line is appended only to the first audio report after construction.
     */
    private var diagCapsSent = false
    /**
     * Time of the last underrun-triggered report, used for the 30-second throttle.
     */
    private var diagLastUnderrunSentMs = 0L
    /**
     * Result of the pending dispose call. A newer dispose call replaces it, and finishDispose
     * answers it.
     */
    private var disposeResult: MethodChannel.Result? = null
    /**
     * Set at the start of disposal. Most entry points then refuse new work while the player winds
     * down.
     */
    private var disposeStarted = false
    /**
     * Incremented in finishDispose so that any disposal wait bound to the old value is ignored.
     */
    private var disposeWaitToken = 0
    /**
     * True while the current audio decoder is an FFmpeg one. Audio errors then pick the box AAC
     * fallback over the FFmpeg one.
     */
    @Volatile private var ffmpegAudioActive = false
    /**
     * Whether the current player was built with the FFmpeg video renderer. attachToSurface sets it
     * from installFfmpegVideo.
     */
    private var ffmpegRendererInstalled = false
    /**
     * Bumping this cancels any pending FFmpeg-ready watchdog.
     */
    private var ffmpegWatchToken = 0
    /**
     * Whether this view holds Android audio focus through its own request, as opposed to Media3
     * handling focus.
     */
    private var focusHeld = false
    private var focusRequest: AudioFocusRequest? = null
    // L'AAC de cette chaîne passe par le décodeur de la box.
    @Volatile private var forceBoxAacDecoder = false
    /**
     * Dart-controlled. When true, each new frame rate picks a matching display mode.
     */
    private var frameRateMatchEnabled = false
    /**
     * True once a display mode was applied. It keeps the original mode id from being overwritten
     * and tells clearFrameRateMode there is something to restore.
     */
    private var frameRateModeApplied = false
    /**
     * renderedFrames value when the held image was shown. The position loop compares against it to
     * decide when to hide the image.
     */
    private var framesWhenHeldShown = 0
    /**
     * Set when setVideoEffects threw. The contrast pipeline of this player is then not retried.
     * attachToSurface resets it for a new player.
     */
    private var glBindBroken = false
    /**
     * Whether the video effects are bound on the current player. A bound player is rebuilt before
     * every reopen.
     */
    private var glBound = false
    /**
     * Start of the current stretch of frames that do not count as visible. 0 means no such stretch
     * is running.
     */
    private var glZeroSinceMs = 0L
    internal var heardReady = false
    /**
     * Last good frame copy, owned by this view. It is recycled when replaced or discarded, and
     * shown over the surface while a stream reopens.
     */
    private var heldBitmap: Bitmap? = null
    /**
     * Whether the next player built should include the FFmpeg video renderer.
     */
    private var installFfmpegVideo = false
    /**
     * Time of the last frame copy, for the 4-second spacing. 0 lets the next copy through at once.
     */
    private var lastCopyAt = 0L
    private var lastDiagText: String? = null   // anti-bavardage du canal
    /**
     * Written by the frame-metadata callback and read on the main thread by the frozen-picture
     * check.
     */
    @Volatile private var lastFrameAtMs = 0L
    // Dernière position connue en VOD, reprise à la réouverture.
    private var lastKnownPos = 0L
    internal var lastPlaybackLine: String? = null
    /**
     * Origin of the last emitted output size, for deduplication together with the size.
     */
    private var lastReportedOutputOrigin: String? = null
    private var lastReportedOutputSize: MeasuredVideoSize? = null
    /**
     * Time of the last cadence poll. 0 forces a poll on the next eligible pump.
     */
    private var lastVideoCadencePollMs = 0L
    /**
     * True while an open waits for the audio gate. A later tracks-alive update or the 1.5 s
     * timeout completes it.
     */
    private var openDeferred = false
    private var outputReady = false
    /**
     * Decoder releases already counted as closed by forceCloseOurAudio. Later real release events
     * consume these first.
     */
    private var owedDecoderReleases = 0
    /**
     * Track releases already counted as closed, consumed first by noteTrackClosed.
     */
    private var owedTrackReleases = 0
    /**
     * True when playback is held back by a focus loss, as opposed to a user pause. It keeps
     * finishPrepare and unmute from starting sound.
     */
    private var pausedByFocus = false
    /**
     * The delayed reconnect runnable, kept so that cancelRetry can remove it from the handler.
     */
    private var pendingRetry: Runnable? = null
    // Levé quand le décodeur AAC de la box a échoué : repli FFmpeg pour cette ouverture.
    @Volatile private var platformAacGaveUp = false
    /**
     * Registered on API 26 and later to observe other playbacks, and unregistered during disposal.
     */
    private var playbackCallback: AudioManager.AudioPlaybackCallback? = null
    // Langue audio préférée, reçue de l'appelant.
    private var prefAudio: String? = null
    /**
     * Read by the codec selector lambda when decoders are chosen, so a change affects the next
     * decoder initialisation.
     */
    @Volatile private var preferSoftwareVideo = false
    /**
     * True while a prepare waits for the surface or the GL bind.
     */
    private var prepareQueued = false
    /**
     * Display mode id in force before the first match was applied, restored by clearFrameRateMode.
     */
    private var previousPreferredDisplayModeId = 0
    private var queuedStartMs: Long? = null
    /**
     * Set on the first READY of a session. The FFmpeg watchdog reads it.
     */
    private var readyThisSession = false
    /**
     * Set by finishDispose. Once true, emit is a no-op and every callback returns early.
     */
    internal var released = false
    /**
     * Set by the first rendered frame of the current URL. Frame copies and the held image are only
     * used after it.
     */
    private var sawFrame = false
    /**
     * Realtime at the start of the current session. fresh() drops analytics events stamped
     * earlier.
     */
    private var sessionOpenedAt = 0L
    /**
     * Bumping this cancels any pending surface-ready timeout.
     */
    private var surfaceWaitToken = 0
    /**
     * True while playback is stopped for background or cast. A resume then reopens the stream.
     */
    private var suspended = false
    /**
     * Whether a cadence map was emitted. Only then is a null cadence sent to clear it.
     */
    private var videoCadencePublished = false
    /**
     * Once true, maybeChooseVideo does nothing more for this session.
     */
    private var videoChosenForSession = false
    /**
     * Set when a fresh video decoder initialises, and reset with the picture clock.
     */
    private var videoDecoderReady = false
    private var videoDiagDecoder: String? = null
    private var videoDiagLast: String? = null
    private var videoDiagSource: String? = null
    /**
     * Ensures that only one video engine switch is pending at a time.
     */
    private var videoFallbackPosted = false
    /**
     * Set when DecoderFallback has no engine left. Further video fallbacks then stop until setUrl
     * or setEngine clears it.
     */
    private var videoGaveUp = false
    /**
     * VOD streams resume from lastKnownPos on reopen. Live streams reopen at the default position.
     */
    private var vodMode = false
    /**
     * Bumping this cancels the ten pending volume trace samples.
     */
    private var volumeTraceToken = 0
    /**
     * Bumping this cancels the pending audio gate timeout of a deferred open.
     */
    private var waitToken = 0

    /**
     * The video output. Its holder callbacks drive the surface readiness and GL binding logic.
     */
    private val surfaceView = SurfaceView(appContext)

    // Image figée posée au-dessus de la surface, cachée par défaut.
    private val holdView = ImageView(appContext).apply {
        visibility = View.GONE
        scaleType = ImageView.ScaleType.FIT_XY
        isFocusable = false
        isFocusableInTouchMode = false
    }

    /**
     * holdView is added after surfaceView, so it draws on top when visible.
     */
    private val root = FrameLayout(appContext).apply {
        addView(surfaceView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(holdView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    /**
     * One channel per platform view, keyed by the view id, carrying both Dart commands and emitted
     * events.
     */
    private val channel = MethodChannel(
        messenger, "native_video_player/${viewId}"
    )
    /**
     * Main-looper handler for every posted step. finishDispose clears all its messages at once.
     */
    internal val handler = Handler(Looper.getMainLooper())
    // Moteur d'IA image partagé, obtenu depuis le contexte de l'application.
    private val aiPicture = AiPictureEngine.get(appContext.applicationContext)
    /**
     * Identity token under which this view acquires the playback lease.
     */
    private val aiLeaseOwner = Any()
    // Par défaut l'HDR et le DRM sont considérés présents tant que la vraie vidéo n'a pas été mesurée.
    @Volatile private var aiHdrOrDrm = true
    /**
     * -1 so that the first positive duration is always emitted. setUrl resets it.
     */
    private var lastSentDuration = -1L
    /**
     * Decides reconnect delays, mute holds and whether a fired retry still applies.
     */
    private val reconnect = ReconnectGate()
    /**
     * Allows one PixelCopy at a time and decides whether a finished copy is kept for the session
     * it was taken in.
     */
    private val frameCopies = FrameCopyGate()
    /**
     * Separate handler on the main looper for PixelCopy results. finishDispose's
     * removeCallbacksAndMessages on handler does not clear its messages.
     */
    private val frameCopyHandler = Handler(Looper.getMainLooper())
    /**
     * Behind-live-window errors recovered in place before they fall through to the reconnect gate.
     */
    private val maxBehindLive = 4
    /**
     * Nullable. Every focus, volume and route query below falls back to a default when the service
     * is missing.
     */
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * Play intent carried into finishPrepare. pause clears it, and play or openCurrent set it.
     */
    private var preparePlayRequested = true

    // Focus changes may arrive off the main thread; handle them on the handler's looper.
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        handler.post { onAudioFocusChange(change) }
    }
    // Opens at once when FFmpeg audio is ready or the immediate-handoff fix is on.
    private val audioGate = AudioGate { ffmpegReady || AudioFixes.immediateHandoff }
    /**
     * Registered with PlayerCensus. It reports the live AudioTrack count to Dart and may release
     * an open deferred by the audio gate.
     */
    private val trackWatcher: (Int) -> Unit = { liveTracks ->
        if (!released) emit("audioTracks", liveTracks)
        onGlobalTracks(liveTracks)
    }
    /**
     * Holds the session generation. silenceForHandoff opens a new one, and every posted step
     * compares its captured value against it.
     */
    private val sessions = PlaybackSession()
    private val clearVoiceProcessor = ClearVoiceProcessor()
    /**
     * The four probes are named after their stage ids, and each reports through its own function
     * object back to this view.
     */
    private val probeDecoder = AudioProbeProcessor("decodeur", ProbeDecoderFunction(this))
    private val probeVoice = AudioProbeProcessor("voix_claire", ProbeVoiceFunction(this))
    private val probeSilence = AudioProbeProcessor("silence", ProbeSilenceFunction(this))
    private val probeSink = AudioProbeProcessor("audiotrack", ProbeSinkFunction(this))
    /**
     * The chain receives the stages in order: decoder probe, clear voice processor, voice probe,
     * silence probe, sink probe.
     */
    internal val audioChain =
        ZunoAudioChain(probeDecoder, clearVoiceProcessor, probeVoice, probeSilence, probeSink)

    /** Audio chain diagnostics sent to Dart. */
    internal var diag = AudioSnapshot()
    /**
     * Other playbacks seen by the playback callback, each with its route and uid. ownerNow and
     * currentFacts read it.
     */
    internal var heard: List<Heard> = emptyList()
    /**
     * Computed once at construction. Any failure reading the capabilities yields the "unknown"
     * line.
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

    /**
     * Key returned by owners.register. -1 means unregistered, and ownership checks are then
     * skipped.
     */
    private var playerKey = -1
    /**
     * Id returned by AppForeground.watch, used to unwatch in finishDispose. -1 means none.
     */
    private var foregroundId = -1
    /**
     * Engine chosen by Dart. setUrl restores it after automatic fallbacks have moved videoEngine
     * elsewhere.
     */
    private var preferredEngine = VideoEngine.HARDWARE
    private var videoEngine = preferredEngine
    /**
     * Contrast effect placed after the AI effect in the GL chain. It is toggled without rebinding.
     */
    private val contrastEffect = VideoContrastEffects()

    /**
     * Both creation and size changes retry a queued prepare.
     */
    private val surfaceCallback = object : SurfaceHolder.Callback {
        // Posts a view action and also queues a GL bind through onOutputSurfaceChanged, because a
        // size change can make a waiting bind possible.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            handler.post(ViewActionRunnable(this@NativeVideoView, 1))
            onOutputSurfaceChanged()
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            handler.post(ViewActionRunnable(this@NativeVideoView, 1))
            onOutputSurfaceChanged()
        }

        // Only the flag is cleared. The next refreshOutputReady recomputes it from the holder.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            outputReady = false
        }
    }
    /**
     * Engines already abandoned for the current URL, so DecoderFallback does not offer them again.
     */
    private val triedEngines = HashSet<VideoEngine>()
    /**
     * Atomic because the frame-metadata callback increments it while main-thread checks read it.
     */
    private val renderedFrames = AtomicInteger(0)
    /**
     * Forwards every frame about to be rendered to onFrameAboutToRender.
     */
    private val frameClock = VideoFrameMetadataListener { presentationTimeUs, releaseTimeNs, format, mediaFormat ->
        onFrameAboutToRender(presentationTimeUs, releaseTimeNs, format, mediaFormat)
    }
    private val videoCadenceWindow = VideoCadenceWindow()
    /**
     * Set on the main thread in onVideoInputFormatChanged and read by the frame callback, hence
     * atomic.
     */
    private val outputSizeSession = AtomicReference<OutputSizeSession?>(null)
    private val postedOutputSize = AtomicReference<ObservedOutputSize?>(null)

    /**
     * Main-thread loop every 500 ms. It emits the position, spaces frame copies, samples cadence,
     * hides the held image and reports duration changes.
     */
    private val positionPump = object : Runnable {
        override fun run() {
            if (released) return
            // The position is emitted only while actually playing, so a paused or buffering player
            // sends no position events.
            if (player.isPlaying) {
                val pos = player.currentPosition
                if (vodMode) lastKnownPos = pos
                emit("position", pos)
                maybeCopyFrame()
            }
            sampleVideoCadence()
            // Decides from the number of frames rendered since the held image appeared.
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
     * Every 2 s, checks for a black or frozen picture and starts a fallback if one is found.
     */
    private val pictureWatch = object : Runnable {
        override fun run() {
            if (released) return
            // Its own guards skip the check while any fallback is pending or the app cannot
            // reopen.
            considerPictureFallback()
            handler.postDelayed(this, 2000)
        }
    }

    /**
     * Replaced by rebuildPlayer. The isInitialized checks in callbacks cover calls that arrive
     * while init is still building the first player.
     */
    private lateinit var player: ExoPlayer

    init {
        // Dart commands can arrive as soon as the handler is set. The player built further down is
        // then already assigned before init returns.
        channel.setMethodCallHandler(this)
        surfaceView.isFocusable = false
        surfaceView.isFocusableInTouchMode = false
        surfaceView.keepScreenOn = true
        // Surface creation and changes drive GL binding and queued prepares.
        surfaceView.holder.addCallback(surfaceCallback)
        surfaceView.holder.setFormat(PixelFormat.OPAQUE)
        // Each layout change recomputes the contrast buffer size and the AI target size.
        surfaceView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateContrastSurfaceSize()
        }
        // The first player is built before it is counted in the census and attached.
        player = buildConfiguredPlayer()
        PlayerCensus.playerCreated()
        PlayerCensus.watchTracks(trackWatcher)
        attachToSurface(player)
        // Another view claiming exclusive audio calls this callback, which stops and mutes this
        // view.
        playerKey = owners.register { silenceForHandoff() }
        // Both loops reschedule themselves until released is set.
        handler.postDelayed(positionPump, 500)
        handler.postDelayed(pictureWatch, 2000)
        // Posted so the caps go out after construction has finished on the main looper.
        handler.post { emitImageCaps() }
        watchOtherPlaybacks()
        // Returns an id for unwatching. The callbacks report background changes and suspend or
        // resume playback.
        foregroundId = AppForeground.watch(
            { background -> emit("appBackground", background) },
            { suspendForBackground() },
            { resumeAfterForeground() },
        )
    }

    /**
     * No-op unless this view holds its own focus. The flags are cleared before the system call, so
     * a thrown exception still leaves the view marked as not holding focus.
     */
    private fun abandonOwnFocus() {
        if (!focusHeld) return
        focusHeld = false
        pausedByFocus = false
        val am = audioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later only the stored request can be abandoned. Without one,
                // nothing is abandoned.
                focusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(focusListener)
            }
        } catch (_: RuntimeException) {
        }
        emit("audioDiag", "Focus audio : abandonn\u00e9.")
    }

    /**
     * Switches the video engine, rebuilding the player only when the FFmpeg renderer must be added
     * or removed, and optionally reopens the current stream.
     */
    private fun applyEngine(next: VideoEngine, reopen: Boolean) {
        // FFMPEG without FFmpeg video support is refused: Dart is told "ffmpeg" was rejected and
        // the engine stays as it was.
        val fellBack = next == VideoEngine.FFMPEG && !ffmpegVideoReady
        if (fellBack) {
            emitEngine("ffmpeg")
            return
        }
        // Computed before the assignment, so the reopen below happens only on a real change.
        val changed = next != videoEngine
        videoEngine = next
        val wantSoft = next == VideoEngine.SOFTWARE
        // Takes effect at the next decoder choice through the codec selector, which the reopen
        // below triggers.
        preferSoftwareVideo = wantSoft

        val wantFfmpeg = next == VideoEngine.FFMPEG && ffmpegVideoReady
        // The FFmpeg video renderer is fixed when the renderers factory is built, so changing it
        // needs a new player.
        if (wantFfmpeg != ffmpegRendererInstalled) {
            // Installer ou retirer le rendu ffmpeg exige un lecteur neuf.
            installFfmpegVideo = wantFfmpeg
            rebuildPlayer()
        }
        emitEngine()
        emitImageCaps()
        // Only a changed engine with an open URL reopens. Otherwise the new engine waits for the
        // next open.
        if (reopen && changed && currentUrl != null && !released) {
            emit("reopen", null)
            if (vodMode && player.currentPosition > 0) {
                lastKnownPos = player.currentPosition
            }
            openCurrent(if (vodMode) lastKnownPos else null)
        }
    }

    /**
     * Picks a display mode for the content frame rate when matching is enabled and an activity is
     * reachable, then votes the rate on the surface.
     */
    private fun applyFrameRate(frameRate: Float) {
        if (frameRateMatchEnabled) {
            val activity = findActivity(appContext)
            if (activity != null) {
                // Falls back to the activity's default display when the view is not attached yet.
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
                // FrameRateMatch chooses among the supported modes, given the current mode id. A
                // null pick leaves the display unchanged.
                val picked = FrameRateMatch.INSTANCE.pick(
                    true, frameRate, modes, display.mode.modeId
                )
                if (picked != null) {
                    try {
                        val attributes = activity.window.attributes
                        val previous = attributes.preferredDisplayModeId
                        attributes.preferredDisplayModeId = picked.id
                        activity.window.attributes = attributes
                        // The original mode id is saved only on the first application, so a second
                        // stream's pick does not overwrite the mode to restore.
                        if (!frameRateModeApplied) {
                            previousPreferredDisplayModeId = previous
                        }
                        frameRateModeApplied = true
                    } catch (_: RuntimeException) {
                        // A window failure also skips the surface vote below.
                        return
                    }
                    // API 31 and later: the surface votes the exact content rate, and a change is
                    // made only if the switch is seamless.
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

    /**
     * Returns true only when a new, non-null buffer size was just applied. Callers then wait for
     * the resulting surfaceChanged instead of preparing now.
     */
    private fun applyPendingBufferSize(): Boolean {
        // GlSurfaceGate reports when resizing a bound surface would blank it. No resize is
        // attempted then.
        if (GlSurfaceGate.resizeWouldBlank(glBound)) return false
        val before = contrastSurfaceBuffer
        updateContrastSurfaceSize()
        return contrastSurfaceBuffer != before && contrastSurfaceBuffer != null
    }

    /**
     * Example: armed as token 3 in generation 5. A later arm, a fallback, silenceForHandoff or
     * disposal bumps the token and the check does nothing.
     */
    private fun armFfmpegReadyWatchdog() {
        val token = ++ffmpegWatchToken
        val generation = sessions.generation
        handler.postDelayed(ViewRangeRunnable(this, token, generation, 1), FFMPEG_READY_TIMEOUT_MS)
    }

    /**
     * An 800 ms limit on waiting for the surface. The timeout either flushes the prepare or drops
     * the contrast pipeline.
     */
    private fun armSurfaceTimeout() {
        val token = ++surfaceWaitToken
        val generation = sessions.generation
        handler.postDelayed(ViewRangeRunnable(this, token, generation, 0), 800L)
    }

    /**
     * Schedules ten samples, at 1 through 10 s after the open, each emitting one volume trace
     * line.
     */
    private fun armVolumeTrace() {
        val token = ++volumeTraceToken
        val generation = sessions.generation
        for (secondsAfterOpen in 1..10) {
            handler.postDelayed({
                // The next open or silence bumps volumeTraceToken, so samples from an earlier open
                // are skipped.
                if (released || token != volumeTraceToken || generation != sessions.generation) return@postDelayed
                val engineVolume = try {
                    // -1 in the trace marks an engine volume that could not be read.
                    player.volume
                } catch (_: RuntimeException) {
                    -1f
                }
                // Both values are -1 when the audio manager is missing or throws.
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

    /**
     * A new player has no effects bound, so the GL state is reset. contrastPipelineInstalled is
     * recomputed from the current settings and FFmpeg choice.
     */
    private fun attachToSurface(player: ExoPlayer) {
        contrastPipelineInstalled = useContrastPipeline(installFfmpegVideo)
        glBound = false
        glBindBroken = false
        bindingGl = false
        prepareQueued = false
        boundWidth = 0
        boundHeight = 0
        // Scale-to-fit keeps the whole picture inside the surface.
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
        // The player draws into this view's SurfaceView, and the holder callback above follows
        // that surface's changes.
        player.setVideoSurfaceView(surfaceView)
        player.addAnalyticsListener(this)
        player.setVideoFrameMetadataListener(frameClock)
        player.skipSilenceEnabled = false
        // Play-when-ready starts true for a new player. finishPrepare later sets the real value
        // from preparePlayRequested and pausedByFocus.
        player.playWhenReady = true
        ffmpegRendererInstalled = installFfmpegVideo
        refreshOutputReady()
    }

    /**
     * Starts disposal on the player's application looper, hopping there with postAtFrontOfQueue if
     * needed. A failed post means that looper has stopped, and the caller gets an error.
     */
    private fun beginDispose(result: MethodChannel.Result?) {
        val looper = player.applicationLooper
        if (Looper.myLooper() != looper) {
            val posted = Handler(looper).postAtFrontOfQueue { beginDispose(result) }
            if (!posted) result?.error(
                "dispose_looper_stopped", "Player application looper is stopped", null
            )
            return
        }
        // A dispose that arrives after release succeeds at once.
        if (released) {
            result?.success(null)
            return
        }
        // A repeated dispose during teardown only replaces the pending Result, which finishDispose
        // answers.
        if (disposeStarted) {
            if (result != null) disposeResult = result
            return
        }
        disposeStarted = true
        disposeResult = result
        // Listeners are detached first, so no analytics or frame callbacks reach this view during
        // the teardown below.
        try {
            player.removeAnalyticsListener(this)
        } catch (_: RuntimeException) {
        }
        try {
            player.clearVideoFrameMetadataListener(frameClock)
        } catch (_: RuntimeException) {
        }
        // Retries, deferred opens, surface waits and watchdogs are cancelled by clearing their
        // state and bumping their tokens.
        cancelRetry()
        audioGate.cancel()
        openDeferred = false
        waitToken++
        surfaceWaitToken++
        ffmpegWatchToken++
        abandonOwnFocus()
        unwatchOtherPlaybacks()
        clearFrameRateMode()
        discardHeldFrame()
        // Silences and stops playback before release. A failure here does not stop disposal.
        try {
            player.volume = 0f
            player.playWhenReady = false
        } catch (_: RuntimeException) {
        }
        // Disposal is completed immediately from here.
        finishDispose()
    }

    /**
     * Returns true when GL is bound or not needed, and false when the surface is not ready or
     * binding failed. Example: contrast pipeline not installed and nothing broken gives true, so
     * flushQueuedPrepare prepares at once.
     */
    private fun bindGlIfNeeded(): Boolean {
        // With GL already bound, the pipeline absent or the bind broken, the result is
        // !glBindBroken.
        if (glBound || !contrastPipelineInstalled || glBindBroken) return !glBindBroken
        if (!refreshOutputReady()) return false
        // The contrast effect's enabled state is set before the effects are installed.
        contrastEffect.setEnabled(contrastRequested, true)
        // The AI effect receives lambdas over the current fields, so later updates to HDR/DRM,
        // frame rate, target size and session are seen without rebinding.
        val effect = aiPicture.newEffect(
            { aiHdrOrDrm },
            { contentFps.toDouble() },
            { width, height -> aiTargetWidth > width && aiTargetHeight > height },
            { aiSessionId },
            { aiSourceKnown },
            { status ->
                onAiPictureStatus(this, status)
            })
        bindingGl = true
        try {
            // The AI effect runs first, then contrast.
            player.setVideoEffects(listOf(effect, contrastEffect))
        } catch (_: RuntimeException) {
            // A failed bind marks GL broken for this player and posts a move to the direct path,
            // checked again against disposal when it runs.
            bindingGl = false
            glBindBroken = true
            handler.post {
                if (!released && !disposeStarted) {
                    requestContrastDirectFallback("processing_error")
                }
            }
            return false
        }
        bindingGl = false
        glBound = true
        // The bound surface size is recorded so the surface callback can detect a later size
        // change.
        surfaceView.holder.surfaceFrame.let {
            boundWidth = it.width()
            boundHeight = it.height()
        }
        return true
    }

    /**
     * Builds a player from the current engine settings. rebuildPlayer calls it again whenever the
     * FFmpeg renderer or pipeline changes.
     */
    private fun buildConfiguredPlayer(): ExoPlayer {
        // Buffers 5 s minimum and 45 s maximum, starts after 1 s (2 s after a rebuffer), gives
        // time thresholds priority over size, and keeps no back buffer.
        val loadControlBuilder = DefaultLoadControl.Builder()
            .setBufferDurationsMs(5_000, 45_000, 1_000, 2_000)
            .setPrioritizeTimeOverSizeThresholds(true).setBackBuffer(0, false)
        // On low-memory devices LowRamBuffer may cap the buffer by bytes. Null leaves the default.
        lowRamTargetBufferBytes()?.let(loadControlBuilder::setTargetBufferBytes)
        val loadControl = loadControlBuilder.build()
        // HybridHdr derives its scope from the device's identity fields. SOC_MODEL exists only on
        // API 31 and later.
        val hdrScope = HybridHdr.scope(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.HARDWARE,
            Build.BOARD,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else null
        )
        // The factory receives the FFmpeg video choice and the HDR scope. Its diagnostic lines are
        // posted to the main thread before they are emitted.
        val renderersFactory = NativeVideoViewRenderersFactory(
            this,
            appContext,
            installFfmpegVideo,
            hdrScope,
            "${Build.MANUFACTURER} ${Build.MODEL}",
            { line -> handler.post { emit("videoDiag", line) } },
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
                    // CodecOrder ranks the video decoders, and each ranked name is mapped back to
                    // its platform info (names not found are dropped). For audio, an empty list
                    // offers no platform decoder for that MIME type when FFmpeg is preferred.
                    CodecOrder.INSTANCE.order(
                        platform.map { NamedCodec(it.name) },
                        preferSoftwareVideo
                    ).mapNotNull { ordered -> platform.firstOrNull { it.name == ordered.name } }
                } else if (preferFfmpegFor(mimeType)) emptyList() else platform
            }
        // Minimum and maximum fallback speeds are both 1, so live catch-up never changes the
        // playback speed.
        val liveSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
            .setFallbackMinPlaybackSpeed(1f).setFallbackMaxPlaybackSpeed(1f).build()
        // Adaptive selection: 10 s before a quality increase, 25 s for a decrease, 25 s retained
        // after a discard, and 70% of the estimated bandwidth used.
        return ExoPlayer.Builder(appContext, renderersFactory)
            .setTrackSelector(
                DefaultTrackSelector(
                    appContext, AdaptiveTrackSelection.Factory(
                        10_000, 25_000, 25_000, 0, 0, 0.7f
                    )
                ).apply {
                    // The selector may exceed video and renderer limits, switch non-seamlessly or
                    // across MIME types, prefers main-role audio and disables tunneling.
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
     * A copy needs a first frame already seen, no held image showing, a READY player, and the app
     * in the foreground and not suspended or casting.
     */
    private fun canCopyCurrentFrame(): Boolean =
        !released && !disposeStarted && !suspended && !castSuspended && AppForeground.allowsReopen() && sawFrame && holdView.visibility != View.VISIBLE && player.playbackState == Player.STATE_READY

    /**
     * scheduleRetry passes false, so the reconnect gate's wait state survives rescheduling. Every
     * other caller also clears that state.
     */
    private fun cancelRetry(clearReconnect: Boolean = true) {
        pendingRetry?.let(handler::removeCallbacks)
        pendingRetry = null
        if (clearReconnect) reconnect.cancelWait()
    }

    /**
     * Called every 2 s. A picture judged black or frozen first tries the contrast direct path and,
     * when that does not apply, the next video engine.
     */
    private fun considerPictureFallback() {
        if (released || videoGaveUp || videoFallbackPosted || contrastFallbackPosted || !::player.isInitialized) return
        if (!AppForeground.allowsReopen()) return
        val nowMs = SystemClock.elapsedRealtime()
        val isReady = player.playbackState == Player.STATE_READY
        val isBuffering = player.playbackState == Player.STATE_BUFFERING
        val frames = renderedFrames.get()
        // The black check measures time since the decoder became ready. A zero timestamp gives an
        // elapsed time of 0.
        val black = PictureHealth.black(
            videoActive = videoDecoderReady,
            renderedFrames = frames,
            decoding = isReady,
            buffering = isBuffering,
            elapsedMs = if (decoderReadyAtMs == 0L) 0L else nowMs - decoderReadyAtMs,
        )
        // The frozen check measures time since the last visible frame and applies only while the
        // player reports playing.
        val frozen = PictureHealth.frozen(
            renderedFrames = frames,
            videoActive = player.isPlaying,
            buffering = isBuffering,
            elapsedMs = if (lastFrameAtMs == 0L) 0L else nowMs - lastFrameAtMs,
        )
        if (black || frozen) {
            // requestContrastDirectFallback returns false when the pipeline is absent or already
            // bypassed, and only then does the video engine fallback run.
            if (!requestContrastDirectFallback("no_frames")) {
                takeVideoFallback(PictureSignal.BLACK_OR_FROZEN)
            }
        }
    }

    private fun contrastAvailable() = contrastPipelineInstalled && contrastBypassReason == null
    /**
     * PictureTune resolves whether contrast is actually applied from the request and from
     * availability.
     */
    private fun contrastApplied() = PictureTune.INSTANCE.resolve(contrastRequested, contrastAvailable())

    /**
     * Priority order: a bypass reason, then the FFmpeg renderer, then "disabled". Null means
     * nothing blocks contrast.
     */
    private fun contrastReason(): String? {
        contrastBypassReason?.let { return it }
        if (ffmpegRendererInstalled) return "ffmpeg"
        if (!contrastRequested) return "disabled"
        return null
    }

    /**
     * PictureTune turns an HDR transfer or DRM data on the format into a reason to bypass the
     * pipeline. Null means the format can use it.
     */
    private fun contrastDirectReason(format: Format): String? = PictureTune.INSTANCE.directReason(
        ColorInfo.isTransferHdr(format.colorInfo),
        format.drmInitData != null,
    )

    /**
     * The check uses both size and origin, so the same size reported from a different origin is
     * emitted again.
     */
    private fun emitMeasuredOutputSize(size: MeasuredVideoSize, origin: String) {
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

    /**
     * Reports that AI picture processing is inactive, once a first frame is shown without the
     * contrast pipeline. The bypass reason selects the code sent.
     */
    private fun emitNativeAiStatus() {
        if (contrastPipelineInstalled || released || disposeStarted || !sawFrame) return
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
            "scale" to 1,
        ))
    }

    // Samples the luma at the centre of each cell of an 8x8 grid.
    private fun copyLooksBlank(bitmap: Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        // Bitmaps under 8 px in either side give looksBlank an empty sample.
        if (width < 8 || height < 8) return HeldFrame.looksBlank(IntArray(0))
        val lumas = IntArray(8 * 8)
        var index = 0
        for (row in 0 until 8) {
            for (col in 0 until 8) {
                val x = col * width / 8 + (width / 16)
                val y = row * height / 8 + (height / 16)
                lumas[index++] = HeldFrame.luma(bitmap.getPixel(x, y))
            }
        }
        return HeldFrame.looksBlank(lumas)
    }

    /**
     * An optional rejected name tells Dart which engine request was refused.
     */
    private fun emitEngine(rejected: String? = null) {
        val event = hashMapOf<String, Any?>(
            "name" to videoEngine.wire,
            "ffmpegVideo" to ffmpegVideoReady,
        )
        rejected?.let { event["rejected"] = it }
        emit("engine", event)
    }

    /**
     * Sends the full caps map, then the applied flag and the reason as their own events.
     */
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

    /**
     * Does nothing after release. Work from other threads posts to the handler before calling it,
     * for example postVideoDiag.
     */
    internal fun emit(method: String, args: Any?) {
        if (released) return
        channel.invokeMethod(method, args)
    }

    /**
     * Recomputes the AAC support check on each call, unlike the lazy ffmpegAac.
     */
    private fun ffmpegAacDelegate(): Boolean =
        ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AAC)

    private fun ffmpegMp2Delegate(): Boolean =
        ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2)

    /**
     * Any Throwable from loading the library reads as unavailable.
     */
    private fun ffmpegReadyDelegate(): Boolean =
        try { FfmpegLibrary.isAvailable() } catch (e: Throwable) { false }

    /**
     * Unlike the lazy ffmpegVideoReady, this also accepts H.265 or MPEG-2 support, and a throwing
     * query reads as false.
     */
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

    /**
     * Joint object coding E-AC-3 is reported as plain E-AC-3. An unknown encoding is shown by its
     * number.
     */
    private fun encodingName(encoding: Int): String = when (encoding) {
        AudioFormat.ENCODING_AC3 -> "AC-3"
        AudioFormat.ENCODING_E_AC3 -> "E-AC-3"
        AudioFormat.ENCODING_E_AC3_JOC -> "E-AC-3"
        AudioFormat.ENCODING_DTS -> "DTS"
        AudioFormat.ENCODING_DTS_HD -> "DTS-HD"
        AudioFormat.ENCODING_DOLBY_TRUEHD -> "TrueHD"
        AudioFormat.ENCODING_PCM_FLOAT -> "PCM flottant"
        AudioFormat.ENCODING_PCM_16BIT -> "PCM 16 bits"
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> "PCM 24 bits"
        AudioFormat.ENCODING_PCM_32BIT -> "PCM 32 bits"
        else -> "codage $encoding"
    }

    /**
     * Restores the display mode saved by the first applyFrameRate and clears the flag even when
     * the window is gone.
     */
    private fun clearFrameRateMode() {
        if (!frameRateModeApplied) return
        val activity = findActivity(appContext) ?: return
        try {
            val attributes = activity.window.attributes
            attributes.preferredDisplayModeId = previousPreferredDisplayModeId
            activity.window.attributes = attributes
        } catch (e: RuntimeException) {
            // Best effort: the window may already be gone.
        }
        frameRateModeApplied = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Frame rate 0 clears the surface's vote (default compatibility, change always).
                surfaceView.holder.surface.setFrameRate(0f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ALWAYS)
            } catch (e: RuntimeException) {
                // Best effort: the surface may already be released.
            }
        }
    }

    /**
     * Collects the audio mode, speaker, SCO and current route for the route diagnostics.
     * Unreadable values become -1, false or an empty name.
     */
    private fun currentFacts(): AudioRouteState.Facts {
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

    /**
     * The held image is hidden first, then the bitmap is detached and recycled, so the view never
     * draws a recycled bitmap.
     */
    private fun discardHeldFrame() {
        hideHeldFrame()
        val bitmap = heldBitmap
        heldBitmap = null
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity. Null when the chain ends
     * without one.
     */
    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /**
     * Runs a deferred open, but only if it still belongs to the current session.
     */
    private fun finishDeferredOpen() {
        if (released || !openDeferred) return
        val token = deferredToken
        val startMs = deferredStartMs
        openDeferred = false
        if (token == sessions.generation) {
            prepareCurrent(startMs)
        }
    }

    /**
     * Completes disposal. The check throws if it runs off the player's application looper.
     */
    private fun finishDispose() {
        check(Looper.myLooper() == player.applicationLooper) { "Player disposal must run on its application looper" }
        if (released) return
        disposeWaitToken++
        PlayerCensus.unwatchTracks(trackWatcher)
        // Set before the teardown below, so every emit and callback that follows returns early.
        released = true
        resetOutputSizeMeasurement()
        // Drops every pending runnable on the main handler, including both self-rescheduling
        // loops.
        handler.removeCallbacksAndMessages(null)
        if (foregroundId >= 0) {
            AppForeground.unwatch(foregroundId)
            foregroundId = -1
        }
        if (playerKey >= 0) {
            owners.unregister(playerKey)
            playerKey = -1
        }
        val releasing = player
        val looper = releasing.applicationLooper
        val bound = glBound
        // VideoRelease reports whether clearing the surface and releasing the player were
        // confirmed. That answer decides the Dart result and the lease close.
        val confirmed = VideoRelease.INSTANCE.attempt(
            { releasing.clearVideoSurface() },
            {
                try {
                    // On API 29 and lower with GL bound, the effects are cleared before stop, and
                    // release continues if that throws.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && bound) {
                        try {
                            releasing.setVideoEffects(emptyList())
                        } catch (e: RuntimeException) {
                            // Release continues even if the effects cannot be cleared.
                        }
                    }
                    releasing.stop()
                } finally {
                    // finally runs release even when stop throws.
                    releasing.release()
                }
            },
        )
        PlayerCensus.playerReleased()
        // A confirmed release with audio still counted here balances the census. Late release
        // events are then absorbed as owed.
        if (confirmed && (audioDecodersHere > 0 || audioTracksHere > 0)) {
            forceCloseOurAudio("Lib\u00e9ration native termin\u00e9e : compteurs audio sold\u00e9s apr\u00e8s release.")
        }
        val lease = aiPlaybackLease
        aiPlaybackLease = null
        // Posted on the old player's looper, so the callback removal and lease close run after the
        // current message.
        Handler(looper).post {
            surfaceView.holder.removeCallback(surfaceCallback)
            if (confirmed) {
                lease?.close()
            }
        }
        // Detaching the handler stops further Dart commands reaching this view.
        channel.setMethodCallHandler(null)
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

    /**
     * Play starts only if requested and not held by a focus loss. The volume trace is armed for
     * the new open.
     */
    private fun finishPrepare() {
        if (released || disposeStarted || !::player.isInitialized) return
        player.prepare()
        player.playWhenReady = preparePlayRequested && !pausedByFocus
        armVolumeTrace()
    }

    /**
     * Runs a queued prepare once the surface allows it. The surface timeout is cancelled here and
     * re-armed if GL still cannot bind.
     */
    private fun flushQueuedPrepare() {
        if (!prepareQueued || released || disposeStarted) return
        // With the pipeline installed, an unbound GL and a surface that is not ready, the prepare
        // stays queued.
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

    /**
     * Counts this view's open decoders and tracks as closed in the census now, and moves them to
     * the owed counters so their real release events later do not decrement the census twice.
     */
    private fun forceCloseOurAudio(message: String) {
        // Example: one open track makes owedTrackReleases 1 and closes it in the census once, and
        // the later onAudioTrackReleased consumes the owed count.
        val hadOpen = audioTracksHere > 0 || audioDecodersHere > 0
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
        if (hadOpen) {
            emit("audioDiag", message)
        }
    }

    /**
     * Horloge de trames : seules les trames visibles comptent ; après trop longtemps
     * sans trame visible, on quitte le pipeline de contraste.
     */
    private fun onFrameAboutToRender(
            presentationTimeUs: Long,
            releaseTimeNs: Long,
            format: Format,
            mediaFormat: MediaFormat?,
    ) {
        // Runs for every frame about to be rendered, off the main thread.
        val now = SystemClock.elapsedRealtime()
        if (!GlSurfaceGate.countsAsVisibleFrame(
                        contrastPipelineInstalled,
                        format.sampleMimeType,
                        format.width,
                        format.height,
                )
        ) {
            // A frame that GlSurfaceGate does not count as visible starts or extends a zero-output
            // stretch.
            if (glZeroSinceMs == 0L) {
                glZeroSinceMs = now
            }
            val anyFrameRendered = renderedFrames.get() > 0
            // GlSurfaceGate decides from the stretch length and whether any frame was ever
            // rendered. Its yes posts an action to the main thread.
            if (GlSurfaceGate.abandonZeroOutput(now - glZeroSinceMs, anyFrameRendered)) {
                handler.post(ViewActionRunnable(this, 2))
            }
            return
        }
        // A visible frame ends the stretch, counts toward renderedFrames and refreshes the
        // frozen-picture clock.
        glZeroSinceMs = 0L
        renderedFrames.incrementAndGet()
        lastFrameAtMs = now
        // The frame format also yields the GL output size measurement.
        observeGlOutputSize(format)
    }

    /** Vrai si l'événement date de la session ouverte en cours. */
    private fun fresh(time: AnalyticsListener.EventTime): Boolean =
            !released &&
                    time.realtimeMs >= sessionOpenedAt &&
                    sessionOpenedAt > 0L

    /**
     * Hides the image and releases the drawable but keeps heldBitmap, so showHeldFrame can show it
     * again.
     */
    private fun hideHeldFrame() {
        holdView.visibility = View.GONE
        holdView.setImageDrawable(null)
    }

    /**
     * True only for a renderer error whose renderer name contains "Ffmpeg", ignoring case.
     */
    private fun isFfmpegRendererError(e: PlaybackException): Boolean {
        val exoError = e as? ExoPlaybackException ?: return false
        return exoError.type == ExoPlaybackException.TYPE_RENDERER &&
                exoError.rendererName?.contains("Ffmpeg", ignoreCase = true) == true
    }

    /**
     * Reads total memory and the low-RAM flag and lets LowRamBuffer choose a byte cap. Any failure
     * returns null, which leaves the default.
     */
    private fun lowRamTargetBufferBytes(): Int? =
            try {
                val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val info = ActivityManager.MemoryInfo()
                manager?.getMemoryInfo(info)
                LowRamBuffer.INSTANCE.targetBytes(info.totalMem, manager?.isLowRamDevice == true)
            } catch (_: Throwable) {
                null
            }

    /**
     * Copies the visible frame into a bitmap at most every 4 s unless forced, and keeps it as the
     * image to show while the stream reopens.
     */
    private fun maybeCopyFrame(force: Boolean = false) {
        if (!canCopyCurrentFrame() ||
                frameCopies.inFlight) return
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastCopyAt < 4_000L) return
        val width = surfaceView.width
        val height = surfaceView.height
        // Views under 16 px on a side are not copied.
        if (width < 16 || height < 16) return
        // Copie réduite à 1280×720 au plus pour limiter la mémoire.
        val scale =
                max(
                        1.0,
                        max(
                                        width.toDouble() / 1280.0,
                                        height.toDouble() / 720.0,
                                ),
                )
        // Example: 1920×1080 gives scale 1.5 and a 1280×720 copy, 3840×2160 gives scale 3 and the
        // same size, and 1000×600 stays at scale 1.
        val copyWidth = (width / scale).roundToInt().coerceAtLeast(1)
        val copyHeight = (height / scale).roundToInt().coerceAtLeast(1)
        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888.
        val bitmap = Bitmap.createBitmap(copyWidth, copyHeight, Bitmap.Config.RGB_565)
        // The gate refuses a new copy while one is in flight or when it declines for this session.
        // The unused bitmap is then recycled.
        val ticket =
                frameCopies.begin(
                        sessions.generation,
                        currentUrl,
                ) ?: run {
                    bitmap.recycle()
                    return
                }
        lastCopyAt = now
        try {
            // The result arrives on frameCopyHandler. The gate then decides, from the session and
            // URL at completion time, whether the copy is kept.
            PixelCopy.request(
                    surfaceView,
                    bitmap,
                    { copyResult ->
                        val completion =
                                frameCopies.finish(
                                        ticket,
                                        sessions.generation,
                                        currentUrl,
                                        canCopyCurrentFrame(),
                                )
                        // A copy is stashed only if the gate keeps it, PixelCopy succeeded and the
                        // frame does not look blank. Otherwise its bitmap is recycled.
                        if (completion == FrameCopyGate.Completion.KEEP &&
                                copyResult == PixelCopy.SUCCESS &&
                                !copyLooksBlank(bitmap)
                        ) {
                            stashFrame(bitmap)
                        } else if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                        // REFRESH_CURRENT asks for a new forced copy for the current session.
                        // lastCopyAt is reset so the spacing does not block it.
                        if (completion == FrameCopyGate.Completion.REFRESH_CURRENT) {
                            lastCopyAt = 0L
                            handler.post { maybeCopyFrame(force = true) }
                        }
                    },
                    frameCopyHandler,
            )
        } catch (_: RuntimeException) {
            // A throwing request still finishes its ticket, as not copyable, so the gate does not
            // stay in flight.
            frameCopies.finish(
                    ticket,
                    sessions.generation,
                    currentUrl,
                    false,
            )
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Clear Voice switches the content type to speech. The same choice is mirrored in plannedTypes
     * and requestOwnFocus.
     */
    @Suppress("DEPRECATION")
    private fun movieAudioAttributes(): Media3AudioAttributes =
            Media3AudioAttributes
                    .Builder()
                    .setUsage(C.USAGE_MEDIA)
                    // Voix claire : contenu de type parole plutôt que film.
                    .setContentType(
                            if (clearVoiceEnabled) C.AUDIO_CONTENT_TYPE_SPEECH
                            else C.AUDIO_CONTENT_TYPE_MOVIE,
                    ).build()

    /**
     * Owed releases are consumed first. Once the count is 0, further events are ignored instead of
     * driving it negative.
     */
    private fun noteDecoderClosed() {
        // Les fermetures dues sont soldées d'abord, sans toucher au recensement.
        if (owedDecoderReleases > 0) {
            owedDecoderReleases--
            return
        }
        if (audioDecodersHere <= 0) return
        audioDecodersHere--
        PlayerCensus.audioDecoderClosed()
    }

    /**
     * Consumes owed releases first, then decrements the live count. The last track closing during
     * disposal posts an action to the main thread.
     */
    private fun noteTrackClosed() {
        if (owedTrackReleases > 0) {
            owedTrackReleases--
            return
        }
        if (audioTracksHere <= 0) return
        audioTracksHere--
        PlayerCensus.audioTrackClosed()
        if (disposeStarted &&
                audioTracksHere == 0 &&
                !released
        ) {
            // Dernière piste fermée : la libération en attente peut se terminer.
            handler.post(ViewActionRunnable(this, 6))
        }
    }

    /** Alerte dès que plus d'un décodeur audio est ouvert ici. */
    private fun noteDecoderOpened() {
        // Counted before any freshness check, so every open and release pair stays balanced across
        // sessions.
        audioDecodersHere++
        PlayerCensus.audioDecoderOpened()
        if (audioDecodersHere > 1) {
            emit("audioDiag", "Décodeur audio : un de plus sans rendu du précédent.")
        }
    }

    /**
     * A second open track without the first released is reported as a diagnostic line.
     */
    private fun noteTrackOpened() {
        audioTracksHere++
        PlayerCensus.audioTrackOpened()
        if (audioTracksHere > 1) {
            emit("audioDiag", "AudioTrack : une piste de plus sans rendu de la précédente.")
        }
    }

    /**
     * Emits only once both the source and the decoder are known, and only when the line differs
     * from the last one sent.
     */
    private fun noteVideoDiag() {
        val url = videoDiagSource ?: return
        val dec = videoDiagDecoder ?: return
        val line = "Vidéo : $url. Décodeur $dec."
        if (line != videoDiagLast) {
            videoDiagLast = line
            emit("videoDiag", line)
        }
    }

    /**
     * Runs on the frame callback thread. It measures only while an output size session is set and
     * the frame yields a size.
     */
    private fun observeGlOutputSize(format: Format) {
        val session = outputSizeSession.get() ?: return
        val size =
                VideoOutputMeasurement.fromGlFrame(
                        session.glPipeline,
                        format.sampleMimeType,
                        format.width,
                        format.height,
                ) ?: return
        val observed = ObservedOutputSize(session, size)
        // Une même mesure n'est publiée qu'une fois.
        if (postedOutputSize.getAndSet(observed) != observed) {
            handler.post(ViewPairRunnable(this, session, size, 0))
        }
    }

    /**
     * AudioFocusPolicy turns the change into a pause, resume or nothing, and updates pausedByFocus
     * accordingly.
     */
    private fun onAudioFocusChange(focusChange: Int) {
        if (released) return
        val decision = AudioFocusPolicy.decide(focusChange, pausedByFocus, player.isPlaying)
        pausedByFocus = decision.pausedByFocus
        // After a permanent loss the system gives focus back to nobody: the next play asks again.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) focusHeld = false
        emit("audioDiag", decision.line)
        when (decision.action) {
            AudioFocusPolicy.Action.PAUSE ->
                    try {
                        player.pause()
                    } catch (_: RuntimeException) {
                    }
            AudioFocusPolicy.Action.RESUME ->
                    try {
                        // A resume is dropped while the app may not reopen. A held reconnect mute
                        // keeps the volume unchanged.
                        if (refuseReopen()) return
                        if (!reconnect.holdMute) {
                            player.volume = AudioHandoff.outputVolume(false, false)
                        }
                        player.play()
                    } catch (_: RuntimeException) {
                    }
            AudioFocusPolicy.Action.IGNORE,
            AudioFocusPolicy.Action.NONE -> {}
        }
    }

    /**
     * Picks a video track for non-adaptive groups once per session, from the bandwidth estimate
     * and screen height, and applies it later on the main thread.
     */
    private fun maybeChooseVideo(tracks: Tracks) {
        if (videoChosenForSession) return
        // Un override vidéo est déjà posé : on n'écrase pas ses réglages.
        if (tracks.groups.any { group ->
                    group.type == C.TRACK_TYPE_VIDEO &&
                            player.trackSelectionParameters.overrides
                                    .containsKey(group.mediaTrackGroup)
                }) {
            videoChosenForSession = true
            return
        }
        val candidates = mutableListOf<VideoCandidate>()
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != C.TRACK_TYPE_VIDEO) return@forEachIndexed
            val adaptive = group.isAdaptiveSupported
            for (trackIndex in 0 until group.length) {
                if (!group.isTrackSupported(trackIndex)) continue
                val format = group.getTrackFormat(trackIndex)
                candidates +=
                        VideoCandidate(
                                groupIndex,
                                trackIndex,
                                positive(format.width),
                                positive(format.height),
                                positive(format.bitrate),
                                if (format.frameRate > 0f) format.frameRate else 0f,
                                format.sampleMimeType,
                                group.isTrackSelected(trackIndex),
                                adaptive,
                        )
            }
        }
        // With no supported video track yet, nothing is decided and the next tracks change tries
        // again.
        if (candidates.isEmpty()) return
        val chosen =
                VideoTrackChoice.pick(
                        candidates,
                        VideoTrackChoice.bandwidthForChoice(bitrateEstimate, bytesLoaded),
                        screenHeightPx(),
                )
        // With no pick, the search stops once READY or when fewer than two non-adaptive tracks
        // exist. Otherwise a later tracks change retries.
        val nonAdaptive = candidates.count { !it.adaptive }
        if (chosen == null) {
            // Aucun candidat retenu : on cesse de chercher une fois prêt ou sans vrai choix.
            if (player.playbackState == Player.STATE_READY || nonAdaptive < 2) {
                videoChosenForSession = true
            }
            return
        }
        videoChosenForSession = true
        val generation = sessions.generation
        // Appliqué plus tard, seulement si la session n'a pas changé.
        handler.post {
            if (released ||
                    generation != sessions.generation
            ) return@post
            val groups = player.currentTracks.groups
            // Une piste adaptative déjà sélectionnée garde la main.
            val adaptiveSelected = groups.any { g ->
                g.type == C.TRACK_TYPE_VIDEO &&
                        g.isAdaptiveSupported &&
                        g.isSelected
            }
            if (adaptiveSelected) return@post
            val group = groups
                    .getOrNull(chosen.group) ?: return@post
            if (group.type != C.TRACK_TYPE_VIDEO ||
                    group.isAdaptiveSupported ||
                    chosen.index !in 0 until group.length ||
                    !group.isTrackSupported(chosen.index)
            ) return@post
            val params =
                    player
                            .trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(
                                    C.TRACK_TYPE_VIDEO,
                                    false,
                            ).setOverrideForType(
                                    TrackSelectionOverride(
                                            group.mediaTrackGroup,
                                            chosen.index,
                                    ),
                            ).build()
            player.trackSelectionParameters = params
        }
    }

    /** Ouvre la session différée quand les pistes audio vivantes le permettent. */
    private fun onGlobalTracks(tracksAlive: Int) {
        // Runs when the census reports the live AudioTrack count. The audio gate decides whether
        // the deferred open may now prepare.
        if (released ||
                disposeStarted ||
                !openDeferred
        ) return
        val tick = audioGate.onTracksAlive(tracksAlive)
        if (!tick.prepare) return
        // waitToken is bumped to cancel the 1.5 s gate timeout, since the open proceeds here.
        waitToken++
        tick.line?.let { emit("audioDiag", it) }
        val deferredSession = deferredToken
        val deferredPos = deferredStartMs
        openDeferred = false
        handler.post {
            if (
                    !released &&
                    deferredSession == sessions.generation
            ) {
                prepareCurrent(deferredPos)
            }
        }
    }

    private fun onOutputSurfaceChanged() {
        // The bind is posted, not run inline. bindingGl skips callbacks triggered while a bind is
        // in progress.
        if (!released && !disposeStarted && !bindingGl && ::player.isInitialized) {
            handler.post { bindGlIfNeeded() }
        }
    }

    /** Pushes a probe verdict onto the stage checklist of the audio diagnostics. */
    internal fun onProbe(stage: String, judgement: AudioSpectrum.Judgement) {
        // Probes report from the audio thread. The reading is posted to the main thread before it
        // is recorded.
        handler.post(ViewPairRunnable(this, stage, judgement, 1))
    }

    /**
     * Opens the current URL as a new session: rebuilds the player if needed, shows the held image,
     * claims and silences audio, sets focus and audio chain options, then prepares now or defers
     * on the audio gate.
     */
    private fun openCurrent(
        startPositionMs: Long?,
        playWhenReady: Boolean? = null,
        resume: Boolean = false,
    ) {
        if (currentUrl == null || released || disposeStarted) return
        // Opening is refused in the background or during cast, with a diagnostic note for the
        // background case.
        if (refuseReopen()) return
        // Pipeline changed since the last open, or GL is bound → rebuild.
        val usesContrastPipelineNow = useContrastPipeline(installFfmpegVideo)
        val rebuildForContrastPipeline = contrastPipelineInstalled != usesContrastPipelineNow
        // A player with GL bound is rebuilt on every open, so effects are bound again on a fresh
        // player.
        if (rebuildForContrastPipeline || glBound) {
            rebuildPlayer()
            emitImageCaps()
        }
        // The last good frame covers the surface while the stream reopens.
        if (sawFrame && heldBitmap != null) {
            showHeldFrame()
        }
        val key = playerKey
        // Claiming exclusive audio makes the previous owner run its silence callback.
        if (key >= 0) owners.claim(key)
        // Starts the new session generation and stops the player before anything else is
        // configured.
        silenceForHandoff()
        preparePlayRequested = playWhenReady ?: true
        pausedByFocus = resume
        val generation = sessions.generation
        dartEpoch?.let { emit("ack", it) }
        if (holdView.visibility == View.VISIBLE) emit("holdFrame", true)
        // The open stops here if disposal began or the session moved on during the steps above.
        if (released || generation != sessions.generation || disposeStarted) return

        player.setAudioAttributes(
            movieAudioAttributes(),
            AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus),
        )
        // With Media3 handling focus, any focus this view held is abandoned. Otherwise focus is
        // requested only when play is wanted and not held by a focus loss.
        if (AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus)) {
            abandonOwnFocus()
        } else if (preparePlayRequested && !pausedByFocus) {
            requestOwnFocus()
        }
        // Set again after the focus request, which clears it when granted, so a resumed-paused
        // session keeps finishPrepare from starting play.
        if (resume) pausedByFocus = true

        suspended = false
        clearVoiceProcessor.setEnabled(clearVoiceEnabled)
        setProbeEnabled(AudioFixes.probe)
        audioChain.setOutputSampleRateHz(AudioFixes.outputSampleRate(AudioFixes.output48k))
        emit("audioDiag", ProbeAttach.armingLine(AudioFixes.probe))
        diag = AudioSnapshot(clearVoice = clearVoiceEnabled)
        // The audio gate decides whether to prepare now or wait for the previous AudioTrack to close.
        val tick = audioGate.onStopped(PlayerCensus.tracksAlive())
        tick.line?.let { emit("audioDiag", it) }
        if (!tick.prepare) {
            openDeferred = true
            deferredStartMs = startPositionMs
            deferredToken = generation
            val token = ++waitToken
            // After 1.5 s the gate may force the deferred open. The view then counts its own audio
            // as closed so a missed release event cannot block the census.
            handler.postDelayed({
                if (token == waitToken && !released && openDeferred) {
                    val timeoutTick = audioGate.onTimeout(PlayerCensus.tracksAlive())
                    if (timeoutTick.prepare) {
                        timeoutTick.line?.let { emit("audioDiag", it) }
                        forceCloseOurAudio("Zap : événement AudioTrack manquant, compté rendu pour ne pas laisser le compteur collé.")
                        finishDeferredOpen()
                    }
                }
            }, 1500L)
            return
        }
        prepareCurrent(startPositionMs)
    }

    /** The audio-output owner, attributed against the current playback configurations. */
    internal fun ownerNow(): AudioRouteState.Owner {
        // Unknown until the playback callback has reported once. Our share counts only when some
        // uid is known, and is null otherwise.
        val total = PlayerCensus.tracksAlive()
        if (!heardReady) return AudioRouteState.Owner.unknown(total)
        val ours = if (heard.any { it.uid > 0 }) heard.count { it.uid == Process.myUid() } else null
        return AudioRouteState.attribute(heard.size, ours, total)
    }

    /** Devices this app's movie output would route to now. */
    private fun plannedTypes(): List<Int> {
        // API 33 lists the output devices for this app's media attributes. Any failure falls
        // through to an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && audioManager != null) {
            runCatching {
                val contentType = if (clearVoiceEnabled) {
                    android.media.AudioAttributes.CONTENT_TYPE_SPEECH
                } else {
                    android.media.AudioAttributes.CONTENT_TYPE_MOVIE
                }
                val attrs = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(contentType)
                    .build()
                return audioManager!!.getAudioDevicesForAttributes(attrs).map { it.type }
            }
        }
        return emptyList()
    }

    /** Client uid of a playback configuration, read by reflection; -1 when unavailable. */
    internal fun playbackClientUid(configuration: AudioPlaybackConfiguration): Int {
        // getClientUid is read through reflection on API 28 and later. Any failure or non-Int
        // result gives -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1
        try {
            val uid = AudioPlaybackConfiguration::class.java.getMethod("getClientUid").invoke(configuration) as? Int
            if (uid != null) return uid
        } catch (_: Exception) {
        }
        return -1
    }

    /**
     * Clamps unknown or negative values to 0. Example: Format.NO_VALUE gives 0.
     */
    private fun positive(value: Int): Int = if (value > 0) value else 0
    @JvmName("positiveOf") private fun Int.positive(): Int = positive(this)

    /**
     * True when FFmpeg should take this audio MIME type, in which case the codec selector offers
     * no platform decoder for it.
     */
    private fun preferFfmpegFor(mimeType: String?): Boolean {
        if (!ffmpegReady) return false
        if (mimeType == MimeTypes.AUDIO_AAC) {
            // The AAC decision combines the platform-first setting, platform failure, the forced
            // box route and FFmpeg support.
            return AudioFixes.ffmpegForAac(
                AudioFixes.preferPlatformAac,
                platformAacGaveUp,
                forceBoxAacDecoder,
                true,
                ffmpegAac,
            )
        }
        // A stream forced to the box decoder also keeps MPEG layer II off FFmpeg.
        if (forceBoxAacDecoder) return false
        if (mimeType == MimeTypes.AUDIO_MPEG_L2) return ffmpegMp2
        return false
    }

    /**
     * Loads the current URL into the player for the session opened by openCurrent, muted until the
     * reconnect gate allows sound, then queues or runs the prepare.
     */
    private fun prepareCurrent(startPositionMs: Long?) {
        val url = currentUrl ?: return
        if (released || disposeStarted) return
        val generation = sessions.generation
        val p = player

        // Main-role audio and the stored language are preferred. A blank language is not applied.
        val trackParams = p.trackSelectionParameters
            .buildUpon()
            .setPreferredAudioRoleFlags(C.ROLE_FLAG_MAIN)
            .apply {
                val lang = prefAudio
                if (!lang.isNullOrBlank()) setPreferredAudioLanguage(lang)
            }
            .build()
        p.trackSelectionParameters = trackParams

        // The MediaItem is tagged with the session generation.
        val item = MediaItem.Builder()
            .setUri(url)
            .setTag(generation)
            .build()

        // Resume from a specific position.
        if (startPositionMs != null && startPositionMs > 0) {
            // Only a positive start seeks. Otherwise playback starts at the default position,
            // which is the live edge for live streams.
            p.setMediaItem(item, startPositionMs)
        } else {
            p.setMediaItem(item)
        }

        // The reconnect gate holds the mute. unmuteIfThisSession raises the volume once it allows.
        reconnect.armMute()
        p.volume = 0f

        // The lease is acquired once per view and kept until disposal.
        if (aiPlaybackLease == null) aiPlaybackLease = aiPicture.acquirePlayback(aiLeaseOwner)
        queueOrPrepare(startPositionMs)
    }

    /** Whether a player with a URL is set up and not idle. */
    private fun probeIsPlaying(): Boolean {
        // True when a URL is loaded into an active, non-idle player. Suspended or released views
        // report false.
        if (released || suspended || currentUrl == null) return false
        return try {
            player.playbackState != Player.STATE_IDLE
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * With the contrast pipeline installed, the prepare waits until the output surface is ready
     * and GL is bound; otherwise it runs immediately.
     */
    private fun queueOrPrepare(startPositionMs: Long?) {
        // Prepares immediately without the contrast pipeline or once GL is bound or broken.
        // Otherwise it queues and either flushes now or arms the surface timeout.
        if (released || disposeStarted) return
        queuedStartMs = startPositionMs
        if (!contrastPipelineInstalled || glBound || glBindBroken) {
            prepareQueued = false
            // Cancels any pending surface timeout, since the prepare is happening now.
            surfaceWaitToken++
            finishPrepare()
            return
        }
        prepareQueued = true
        // With the surface ready and no resize pending, the prepare flushes at once. A pending
        // resize waits for its surfaceChanged or the timeout.
        if (refreshOutputReady() && !applyPendingBufferSize()) {
            flushQueuedPrepare()
            return
        }
        armSurfaceTimeout()
    }

    private fun releasePlayer() {
        beginDispose(null)
    }

    /** Replaces the player with a freshly configured one on the same surface, keeping its track selection. */
    private fun rebuildPlayer() {
        // Replaces the player with a fresh one, then tears down the old one: listeners, stop,
        // surface, release.
        if (!::player.isInitialized) return
        if (released || disposeStarted) return
        val old = player
        val rebuildForContrastPipeline = contrastPipelineInstalled
        val fresh = buildConfiguredPlayer()
        // Track selection parameters, including overrides and languages, carry over to the new
        // player.
        fresh.trackSelectionParameters = old.trackSelectionParameters
        PlayerCensus.playerCreated()
        player = fresh
        // The old player's audio is counted as closed now. Its release events later consume the
        // owed counts.
        forceCloseOurAudio("Moteur vidéo : AudioTrack de l'ancien lecteur compté rendu.")
        try {
            old.removeAnalyticsListener(this)
            old.clearVideoFrameMetadataListener(frameClock)
        } catch (_: RuntimeException) {
        }
        try {
            old.stop()
            old.clearVideoSurface()
            old.release()
        } catch (_: RuntimeException) {
        }
        PlayerCensus.playerReleased()
        // A player that had the contrast pipeline hands over a renewed surface to the new player.
        if (rebuildForContrastPipeline) renewVideoSurface()
        attachToSurface(fresh)
    }

    /**
     * Hiding and showing the SurfaceView makes it destroy and recreate its surface, firing the
     * holder callbacks again.
     */
    private fun renewVideoSurface() {
        if (surfaceView.visibility != View.VISIBLE) return
        surfaceView.visibility = View.GONE
        surfaceView.visibility = View.VISIBLE
    }

    /**
     * Ready means a valid surface with a frame size that GlSurfaceGate accepts for effects.
     */
    private fun refreshOutputReady(): Boolean {
        val holder = surfaceView.holder
        val bounds = holder.surfaceFrame
        outputReady = GlSurfaceGate.effectsReady(
            holder.surface?.isValid == true,
            bounds.width(),
            bounds.height(),
        )
        return outputReady
    }

    /**
     * True means reopening is refused: always during cast, and in the background when
     * AppForeground forbids it, with a note emitted once it is returned.
     */
    private fun refuseReopen(): Boolean {
        if (castSuspended) return true
        if (AppForeground.allowsReopen()) return false
        AppForeground.noteRefuse()?.let { emit("audioDiag", it) }
        return true
    }

    /** Reopens the current stream so that the player is rebuilt for the contrast pipeline. */
    private fun reopenForContrastPipeline() {
        // Reopens a prepared stream so openCurrent rebuilds the player for the new contrast
        // choice. An idle player waits for its next open to pick it up.
        if (!::player.isInitialized) return
        if (released || disposeStarted || currentUrl == null) return
        val preparedPlayback = player.playbackState != Player.STATE_IDLE
        if (!preparedPlayback || !AppForeground.allowsReopen() || castSuspended) return
        cancelRetry()
        val resume = pausedByFocus
        val wasPlaying = player.playWhenReady || resume
        // Example: current 0 with saved 45000 reopens at 45000. Live streams pass null.
        val seekMs = if (vodMode) maxOf(player.currentPosition, lastKnownPos) else 0L
        emit("reopen", null)
        if (vodMode) lastKnownPos = seekMs
        openCurrent(if (vodMode) seekMs else null, wasPlaying, resume)
    }

    private fun yn(capabilities: AudioCapabilities, encoding: Int): String =
        if (capabilities.supportsEncoding(encoding)) "oui" else "non"

    /**
     * Moves this stream's AAC to the box decoder after an FFmpeg failure, once per open, records
     * the failure in AacRoute under the current zap number, and posts a reopen.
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
        // Cancels the FFmpeg watchdog, since the route is already decided.
        ffmpegWatchToken++
        emit("audioDiag", "Repli : ${reason.label} → l'AAC de cette chaîne passe au décodeur de la box" +
            " (cette chaîne seulement${if (AacRoute.sessionWide) ", mode session entière" else ""}).")
        val generation = sessions.generation
        handler.post(ViewIndexRunnable(generation, this, 4))
    }

    /**
     * Returns true when a direct-path reopen is now or already posted, and false when the caller
     * must handle the failure another way.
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
        // The bypass reason makes the reopen build a player without the pipeline. aiHdrOrDrm is
        // reset to its conservative default.
        contrastBypassReason = reason
        aiHdrOrDrm = true
        contrastFallbackPosted = true
        emitImageCaps()
        val generation = sessions.generation
        handler.post(ViewStringRunnable(this, generation, url, 1))
        return true
    }


    /**
     * Moves AAC from the box decoder to FFmpeg after a platform failure, only when platform AAC is
     * preferred and FFmpeg audio is not already active.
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
            routeNote = "Le décodeur AAC de la box a échoué. Repli FFmpeg pour cette ouverture.",
        )
        val generation = sessions.generation
        handler.post(ViewIndexRunnable(generation, this, 2))
    }

    /**
     * Requests focus for this view unless Media3 handles it. The policy's first answer says
     * whether a request is needed, for example not when focus is already held.
     */
    private fun requestOwnFocus() {
        if (AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus)) {
            return
        }
        val am = audioManager ?: return
        if (!AudioFocusPolicy.onRequest(focusHeld, AudioManager.AUDIOFOCUS_REQUEST_GRANTED).asked) return
        val result = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(
                        if (clearVoiceEnabled) android.media.AudioAttributes.CONTENT_TYPE_SPEECH
                        else android.media.AudioAttributes.CONTENT_TYPE_MOVIE
                    )
                    .build()
                // Asks for full gain, without delayed grant and without pausing on duck. Changes
                // arrive on the handler.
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
            AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        // Interprets the system answer. A grant marks focus held and clears a focus pause.
        val out = AudioFocusPolicy.onRequest(false, result)
        focusHeld = out.held
        if (out.held) pausedByFocus = false
        out.line?.let { emit("audioDiag", it) }
    }

    /**
     * Clears the session the frame callback measures for and the deduplication state, so the next
     * measurement is emitted.
     */
    private fun resetOutputSizeMeasurement() {
        outputSizeSession.set(null)
        postedOutputSize.set(null)
        lastReportedOutputSize = null
        lastReportedOutputOrigin = null
    }

    /**
     * Resets every per-session picture counter and clock and tells Dart to reset its quality
     * display.
     */
    private fun resetPictureClock() {
        glZeroSinceMs = 0L
        resetOutputSizeMeasurement()
        resetVideoCadence()
        emit("videoQualityReset", null)
        renderedFrames.set(0)
        framesWhenHeldShown = 0
        lastFrameAtMs = 0L
        videoDecoderReady = false
        decoderReadyAtMs = 0L
    }

    /**
     * Sends a null cadence only if one had been published.
     */
    private fun resetVideoCadence() {
        videoCadenceWindow.reset()
        lastVideoCadencePollMs = 0L
        if (videoCadencePublished) {
            emit("videoCadence", null)
        }
        videoCadencePublished = false
    }

    /**
     * Returns to the Dart-chosen engine after automatic fallbacks. The early return skips
     * everything when the renderer, software preference and pipeline already match.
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
        // A rebuild is needed only when the FFmpeg renderer or pipeline presence differs from the
        // target.
        if (installFfmpeg != ffmpegRendererInstalled || contrastPipelineInstalled != useContrastPipeline(installFfmpeg)) {
            installFfmpegVideo = installFfmpeg
            rebuildPlayer()
        }
        emitEngine()
        emitImageCaps()
    }

    /**
     * Foreground return reopens only live streams, and not while another view owns exclusive
     * audio.
     */
    private fun resumeAfterForeground() {
        if (vodMode) {
            return
        }
        // Une autre chaîne détient la sortie son : on ne rouvre pas celle-ci.
        val activeOwner = owners.owner
        if (playerKey >= 0 && activeOwner != null && activeOwner != playerKey) {
            return
        }
        resumeFromBackground()
    }

    /**
     * Reopens a suspended stream with a fresh decoder and output. AudioHandoff picks the start
     * position from VOD mode and the saved position.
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
        // The FFmpeg watchdog is armed for the new session.
        armFfmpegReadyWatchdog()
    }

    // Type et nom du périphérique de sortie d'une lecture ; (-1, "") quand il est inconnu.
    internal fun routedOf(info: AudioPlaybackConfiguration): Pair<Int, String> {
        // The routed device is read on API 31 and later. Otherwise, or on any failure, it is (-1,
        // "").
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return -1 to ""
        return try {
            val d = info.audioDeviceInfo ?: return -1 to ""
            d.type to AudioRouteState.safeName(d.productName?.toString())
        } catch (_: Throwable) {
            -1 to ""
        }
    }

    /**
     * Samples decoder counters while playing READY in the foreground. Any other state clears the
     * published cadence.
     */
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
            counters.ensureUpdated()
            val cadence = videoCadenceWindow.sample(
                counters, now,
                counters.renderedOutputBufferCount.toLong(), counters.droppedBufferCount.toLong(), true,
            )
            // A null sample from the window clears any cadence published earlier.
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

    /**
     * The retry captures the generation and URL. dispatchScheduleRetry drops it if either has
     * changed.
     */
    private fun scheduleRetry(delayMs: Long, generation: Int) {
        cancelRetry(false)
        val url = currentUrl
        val retry = ViewStringRunnable(this, generation, url, 0)
        pendingRetry = retry
        handler.postDelayed(retry, delayMs)
    }

    // Hauteur de l'écran en paysage ; à défaut, celle de la vue ou de l'affichage.
    private fun screenHeightPx(): Int {
        // Uses the view height, or the display metrics when the view is unmeasured, then the
        // landscape height of the current display mode when that can be read.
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

    /**
     * Refreshes the snapshot with live player and route facts, builds the description, verdicts
     * and report, redacts it, and emits it only when it differs from the last text.
     */
    internal fun sendAudioDiag() {
        val playing = try {
            player.isPlaying
        } catch (_: RuntimeException) {
            false
        }
        val url = currentUrl
        diag = diag.copy(
            clearVoice = clearVoiceEnabled,
            skipSilence = player.skipSilenceEnabled,
            playbackSpeed = player.playbackParameters.speed,
            cycle = if (url != null) PlayerCensus.snapshot(AacRoute.key(url), boxFailure) else null,
            probeRequested = AudioFixes.probe,
            probeInChain = probeDecoder.lastAccepted,
            probeFrames = probeDecoder.usefulFrames,
            probeReject = if (AudioFixes.probe) probeDecoder.lastReject else null,
            playback = ownerNow(),
            routeLine = AudioRouteState.pathLine(currentFacts()),
            playerAudible = playing,
        )
        val text = StringBuilder()
        text.append(AudioDiagnosis.describe(diag))
        for (verdict in AudioDiagnosis.verdicts(diag)) {
            text.append("\n→ ")
            text.append(verdict)
        }
        // The comparison uses the redacted text before the capabilities line is appended.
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

    /**
     * Emits only known, positive durations that differ from the last one sent.
     */
    private fun sendDurationIfChanged() {
        val duration = player.duration
        if (duration != C.TIME_UNSET && duration > 0L && duration != lastSentDuration) {
            lastSentDuration = duration
            emit("duration", duration)
        }
    }

    private fun setProbeEnabled(enabled: Boolean) {
        probeDecoder.enabled = enabled
        probeVoice.enabled = enabled
        probeSilence.enabled = enabled
        probeSink.enabled = enabled
    }

    /**
     * Records the rendered frame count at show time, so shouldHide counts only frames rendered
     * afterwards.
     */
    private fun showHeldFrame() {
        val bitmap = heldBitmap
        if (bitmap == null || bitmap.isRecycled) return
        holdView.setImageBitmap(bitmap)
        holdView.visibility = View.VISIBLE
        holdView.bringToFront()
        framesWhenHeldShown = renderedFrames.get()
    }

    /**
     * Starts a new session and stops the player: the generation and AI session id move on,
     * per-session choices reset, every token is bumped and the player is muted, stopped and
     * emptied.
     */
    private fun silenceForHandoff() {
        if (released) return
        pausedByFocus = false
        sessions.open()
        aiSessionId = sessions.generation
        contrastFallbackPosted = false
        // fresh() compares event times against this, so events from the stopped session are
        // ignored from here on.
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
            player.volume = 0f
            player.playWhenReady = false
            player.stop()
            player.clearMediaItems()
        } catch (_: RuntimeException) {
        }
    }

    /**
     * The displayed image changes only while the hold view is visible. The previous bitmap is
     * recycled unless it is the same object.
     */
    private fun stashFrame(newBitmap: Bitmap?) {
        val old = heldBitmap
        heldBitmap = newBitmap
        if (holdView.visibility == View.VISIBLE) {
            holdView.setImageBitmap(newBitmap)
        } else {
            holdView.setImageDrawable(null)
        }
        if (old != null && old !== newBitmap && !old.isRecycled) old.recycle()
    }

    /**
     * Saves the VOD position, silences the player, gives up focus and logs which background mode
     * caused the stop.
     */
    private fun suspendForBackground() {
        if (released || suspended) return
        suspended = true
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
     * Returns true when the failure is handled (refused, posted or given up), so onPlayerError
     * stops there.
     */
    private fun takeVideoFallback(signal: PictureSignal): Boolean {
        if (!AppForeground.allowsReopen()) {
            refuseReopen()
            return true
        }
        if (released || videoGaveUp) return videoGaveUp
        // DecoderFallback picks the next engine from the current one, the signal, FFmpeg support
        // and the engines already tried.
        val decision = DecoderFallback.next(videoEngine, signal, ffmpegVideoReady, triedEngines)
        if (!decision.reopen) {
            if (decision.giveUp) {
                videoGaveUp = true
                emit("engineExhausted", videoEngine.wire)
            }
            return decision.giveUp
        }
        if (videoFallbackPosted) return true
        videoFallbackPosted = true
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

    /**
     * Restores full volume once the reconnect gate allows sound, unless another view owns audio or
     * a focus loss holds playback.
     */
    private fun unmuteIfThisSession() {
        if (!reconnect.onNewSoundAllowed() || released) return
        // Another player owns the exclusive audio: stay muted.
        if (playerKey >= 0 && owners.owner != null && owners.owner != playerKey) return
        if (pausedByFocus) return
        try {
            player.volume = 1f
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Unregisters once and forgets the callback, so a second call does nothing.
     */
    private fun unwatchOtherPlaybacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val callback = playbackCallback ?: return
            playbackCallback = null
            try {
                audioManager?.unregisterAudioPlaybackCallback(callback)
            } catch (_: RuntimeException) {
            }
        }
    }


    /**
     * With the pipeline, sizes the surface buffer from the view, screen and display mode through
     * VideoSurfaceSize. Otherwise it returns to the layout size. The AI target takes the buffer
     * size or the view size.
     */
    private fun updateContrastSurfaceSize() {
        if (released || disposeStarted) return

        if (GlSurfaceGate.resizeWouldBlank(glBound)) return

        val wanted = if (contrastPipelineInstalled) {
            try {
                val display: Display? = surfaceView.display
                    ?: findActivity(appContext)?.windowManager?.defaultDisplay
                val screen = Point()
                if (display != null) {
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
                VideoSurfaceSize.INSTANCE.forContrast(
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
        aiTargetWidth = wanted?.width ?: surfaceView.width
        aiTargetHeight = wanted?.height ?: surfaceView.height
        // An unchanged size leaves the holder alone, since setting it would fire surfaceChanged
        // again.
        if (wanted == contrastSurfaceBuffer) return
        contrastSurfaceBuffer = wanted
        surfaceView.apply {
            val holder = surfaceView.holder
            if (wanted == null) holder.setSizeFromLayout()
            else holder.setFixedSize(wanted.width, wanted.height)
        }
    }

    /**
     * False whenever the argument is true (FFmpeg video installed), contrast is not requested or a
     * bypass reason is set.
     */
    private fun useContrastPipeline(bypass: Boolean): Boolean =
        !bypass && contrastRequested && contrastBypassReason == null

    /**
     * Registers on API 26 and later with callbacks delivered on the main handler. A failed
     * registration leaves the callback null.
     */
    private fun watchOtherPlaybacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = audioManager ?: return
            val cb = NativeVideoViewPlaybackCallback(this)
            try {
                manager.registerAudioPlaybackCallback(cb, handler)
                playbackCallback = cb
            } catch (_: RuntimeException) {
                playbackCallback = null
            }
        }
    }


    /**
     * Platform disposal carries no Dart result to answer.
     */
    override fun dispose() {
        beginDispose(null)
    }

    override fun getView(): View = root

    /**
     * Logs the error for the current session, then falls back: from FFmpeg to the box decoder, or
     * from the platform decoder to FFmpeg.
     */
    override fun onAudioCodecError(time: AnalyticsListener.EventTime, audioCodecError: Exception) {
        if (fresh(time)) {
            emit("audioDiag", "Erreur du d\u00e9codeur son : " + audioCodecError.javaClass.simpleName)
        }
        if (!fresh(time)) return
        if (ffmpegAudioActive) {
            requestBoxAudioFallback(AacRoute.Reason.CODEC_ERROR)
            return
        }
        requestFfmpegAfterPlatformFailure()
    }

    /**
     * Counted before the freshness check. A fresh event records whether the decoder is FFmpeg and
     * its name.
     */
    override fun onAudioDecoderInitialized(
        time: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        noteDecoderOpened()
        if (!fresh(time)) return
        ffmpegAudioActive = decoderName.contains("ffmpeg", ignoreCase = true)
        diag = diag.copy(decoder = decoderName)
    }

    /**
     * Only a fresh FFmpeg release clears ffmpegAudioActive. The count is always balanced.
     */
    override fun onAudioDecoderReleased(time: AnalyticsListener.EventTime, decoderName: String) {
        noteDecoderClosed()
        if (fresh(time) && decoderName.contains("ffmpeg", ignoreCase = true)) {
            ffmpegAudioActive = false
        }
    }

    /**
     * Records the input MIME type, codecs, rate, channels and bitrate, with unknown values stored
     * as 0.
     */
    override fun onAudioInputFormatChanged(
        time: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        fun known(value: Int): Int = if (value == Format.NO_VALUE) 0 else value
        if (!fresh(time)) return
        diag = diag.copy(
            mime = format.sampleMimeType,
            codecs = format.codecs,
            inSampleRate = known(format.sampleRate),
            inChannels = known(format.channelCount),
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

    /**
     * Counted before the freshness check. The channel count is the number of bits in the channel
     * mask, for example 2 for stereo and 6 for 5.1.
     */
    override fun onAudioTrackInitialized(
        time: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig
    ) {
        noteTrackOpened()
        if (!fresh(time)) return
        diag = diag.copy(
            outSampleRate = audioTrackConfig.sampleRate,
            outChannels = Integer.bitCount(audioTrackConfig.channelConfig),
            outEncoding = encodingName(audioTrackConfig.encoding),
            passthrough = !Util.isEncodingLinearPcm(audioTrackConfig.encoding),
            clearVoice = clearVoiceEnabled,
        )
        sendAudioDiag()
    }

    /**
     * Counted on every release. The line reports how many tracks the census still sees.
     */
    override fun onAudioTrackReleased(
        time: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig
    ) {
        noteTrackClosed()
        if (!released) {
            emit("audioDiag", "AudioTrack rendu. Pistes encore vivantes : ${PlayerCensus.tracksAlive()}.")
        }
    }

    /**
     * Every underrun is counted, but a report is sent at most once every 30 s.
     */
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
        if (now - diagLastUnderrunSentMs >= 30_000L) {
            diagLastUnderrunSentMs = now
            sendAudioDiag()
        }
    }

    /**
     * Only fresh estimates feed the video track choice.
     */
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

    /**
     * Text cues are joined with line breaks, and cues without text are skipped.
     */
    override fun onCues(time: AnalyticsListener.EventTime, cueGroup: CueGroup) {
        if (!fresh(time)) return
        emit("cues", cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n"))
    }

    /**
     * Playing clears the reconnect state and may unmute. Stopping clears the cadence.
     */
    override fun onIsPlayingChanged(time: AnalyticsListener.EventTime, isPlaying: Boolean) {
        if (!fresh(time)) return
        if (!isPlaying) resetVideoCadence()
        emit("playing", isPlaying)
        if (isPlaying) {
            reconnect.onRecovered()
            unmuteIfThisSession()
        }
    }

    /** Handles the commands sent from the Dart side over the method channel. */
    override fun onMethodCall(call: MethodCall, result: Result) {
        // Dispatches Dart commands on the main thread. Most answer success immediately, while
        // dispose answers once teardown completes.
        when (call.method) {
            "setUrl" -> {
                // The epoch is stored even if the URL is then rejected.
                dartEpoch = call.argument<Number>("epoch")?.toInt()
                val url = call.argument<String>("url")
                if (url.isNullOrEmpty()) {
                    result.error("no_url", "setUrl appelé sans url", null); return
                }
                // A new URL drops the previous stream's AI facts, track overrides and contrast
                // bypass.
                if (url != currentUrl) {
                    aiSourceKnown = false
                    aiHdrOrDrm = true
                    contentFps = 0f
                    player.trackSelectionParameters =
                        player.trackSelectionParameters.buildUpon().clearOverrides().build()
                    contrastBypassReason = null
                    contrastFallbackPosted = false
                }
                // In the background or during cast, the stream is only stored and marked
                // suspended, so a later resume opens it.
                if (castSuspended || !AppForeground.allowsReopen()) {
                    cancelRetry()
                    applyPreferredTracks(this, call)
                    currentUrl = url
                    vodMode = call.argument<Boolean>("vod") ?: false
                    lastKnownPos = call.argument<Number>("startMs")?.toLong() ?: 0L
                    suspended = true
                    refuseReopen()
                    result.success(null); return
                }
                cancelRetry()
                val sameUrl = url == currentUrl
                // A different URL discards the held image and video diagnostics. The same URL is
                // treated as an external reopen by the reconnect gate.
                if (!sameUrl) {
                    reconnect.onDifferentUrl()
                    discardHeldFrame()
                    sawFrame = false

                    videoDiagSource = null
                    videoDiagDecoder = null
                    videoDiagLast = null
                } else {
                    reconnect.onExternalReopen()
                }
                behindLiveCount = 0
                currentUrl = url
                vodMode = call.argument<Boolean>("vod") ?: false
                val startMs = call.argument<Number>("startMs")?.toLong() ?: 0L
                lastKnownPos = startMs
                lastSentDuration = -1L
                ffmpegAudioActive = false

                audioChosenForSession = false
                videoChosenForSession = false
                // Each setUrl starts with no engines tried and restores the Dart-chosen engine.
                triedEngines.clear()
                videoGaveUp = false
                restorePreferredEngine()
                val zap = PlayerCensus.onZap(AacRoute.key(url))
                emit("audioDiag", "Zap : n°$zap.")
                // AacRoute decides from earlier failures whether this stream starts on the box AAC
                // decoder.
                boxFailure = AacRoute.decideForOpen(url, AudioFixes.keepFfmpeg)
                forceBoxAacDecoder = boxFailure != null
                boxFailure?.let { f ->
                    emit("audioDiag",
                        "Repli : cette chaîne est jouée par le décodeur AAC de la box (${f.reason.label} au zap n°${f.zap} ; zap en cours n°$zap).")
                }
                platformAacGaveUp = false

                diag = AudioSnapshot(clearVoice = clearVoiceEnabled)
                diagLastUnderrunSentMs = 0L
                lastDiagText = null

                applyPreferredTracks(this, call)
                // Only VOD with a positive start seeks. Live streams start at the default
                // position.
                openCurrent(startPositionMs = if (vodMode && startMs > 0) startMs else null)
                armFfmpegReadyWatchdog()
                result.success(null)
            }

            "setHdrCompat" -> {
                // Stored in shared HybridHdr state, so it applies to players built afterwards.
                HybridHdr.manual = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setContrast" -> {
                // Updates the effect at once, reopens when the pipeline must be added or removed,
                // and answers whether contrast is applied.
                val next = call.arguments as? Boolean ?: false
                contrastRequested = next
                val honored = contrastAvailable()
                contrastEffect.setEnabled(next, honored)
                val need = useContrastPipeline(installFfmpegVideo)
                if (contrastPipelineInstalled != need) reopenForContrastPipeline()
                emitImageCaps()
                result.success(contrastApplied())
            }

            "setHybridHdrOff" -> {
                HybridHdr.autoOff = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setAndroidFocus" -> {
                val next = call.arguments as? Boolean ?: false
                AudioFixes.androidFocus = next
                result.success(null)
            }

            "setFrameRateMatch" -> {
                // Turning matching off restores the saved mode. Turning it on applies the current
                // rate if one is known.
                frameRateMatchEnabled = call.arguments as? Boolean ?: false
                if (!frameRateMatchEnabled) clearFrameRateMode()
                else if (contentFps > 0f) applyFrameRate(contentFps)
                result.success(null)
            }

            "setClearVoice" -> {
                // A change reopens an active stream, since the audio attributes and chain change.
                // An idle player only updates its attributes.
                val next = call.arguments as? Boolean ?: false
                if (next == clearVoiceEnabled) {
                    result.success(null)
                    return
                }
                clearVoiceEnabled = next
                clearVoiceProcessor.setEnabled(next)
                if (!released && currentUrl != null && player.playbackState != Player.STATE_IDLE) {
                    if (vodMode) {
                        val pos = player.currentPosition
                        if (pos > 0L) lastKnownPos = pos
                    }
                    openCurrent(startPositionMs = if (vodMode) lastKnownPos else null)
                } else if (!released) {
                    player.setAudioAttributes(
                        movieAudioAttributes(),
                        AudioFocusPolicy.media3HandlesFocus(
                            AudioFixes.androidFocus))
                }
                result.success(null)
            }

            "setSessionWideFallback" -> {
                AacRoute.sessionWide = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setPreferPlatformAac" -> {
                AudioFixes.preferPlatformAac = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setImmediateHandoff" -> {
                AudioFixes.immediateHandoff = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setOutput48k" -> {
                // The chain's output rate changes at once. An active stream is reopened so the new
                // rate takes effect.
                val next = call.arguments as? Boolean ?: false
                val changed = next != AudioFixes.output48k
                AudioFixes.output48k = next
                audioChain.setOutputSampleRateHz(AudioFixes.outputSampleRate(next))

                if (changed && !released) {
                    emit("audioDiag",
                        if (next) "Sortie : essai 48 kHz allumé (rééchantillonnage dans l'app avant l'AudioTrack)."
                        else "Sortie : fréquence du flux (défaut).")
                    if (probeIsPlaying()) {
                        if (vodMode) {
                            val pos = player.currentPosition
                            if (pos > 0L) lastKnownPos = pos
                        }
                        openCurrent(startPositionMs = if (vodMode) lastKnownPos else null)
                    }
                }
                result.success(null)
            }

            "setLegacyHoldFrame" -> {
                HeldFrame.legacy = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setKeepFfmpeg" -> {
                AudioFixes.keepFfmpeg = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setAudioProbe" -> {
                // changed is true only for an off-to-on switch. Turning the probe off clears its
                // readings without reopening.
                val next = call.arguments as? Boolean ?: false
                val changed = next && !AudioFixes.probe
                AudioFixes.probe = next
                setProbeEnabled(AudioFixes.probe)

                // Turning the probe off clears its fields in the snapshot: spectrum and stages are
                // emptied, and the four probe fields are reset to false, false, 0 and null.
                if (!AudioFixes.probe && !released) {
                    // Clears the probe readings and keeps the rest of the snapshot.
                    diag = diag.copy(
                        spectrum = null, stages = emptyList(),
                        probeRequested = false, probeInChain = false, probeFrames = 0, probeReject = null)
                    sendAudioDiag()
                } else if (ProbeAttach.shouldReopen(changed, probeIsPlaying())) {
                    emit("audioDiag",
                        "Sonde : allumée. On rouvre la chaîne pour la brancher, sans changer les échantillons.")
                    if (vodMode) {
                        val pos = player.currentPosition
                        if (pos > 0L) lastKnownPos = pos
                    }
                    openCurrent(startPositionMs = if (vodMode) lastKnownPos else null)
                } else if (changed && !released) {
                    emit("audioDiag",
                        "Sonde : allumée. Branchée à la prochaine ouverture, sans changer les échantillons.")
                }
                result.success(null)
            }

            "setBackgroundFlutterOnly" -> {
                AppForeground.flutterOnly = call.arguments as? Boolean ?: false
                result.success(null)
            }
            "play" -> {
                // A play is ignored while reopening is refused or another view owns audio. A
                // suspended stream is reopened.
                if (refuseReopen()) {
                    result.success(null)
                    return
                }
                if (playerKey >= 0) {
                    val active = owners.owner
                    if (active != null && active != playerKey) {
                        result.success(null)
                        return
                    }
                }
                if (suspended) {
                    resumeFromBackground()
                    result.success(null)
                    return
                }
                pausedByFocus = false
                preparePlayRequested = true
                requestOwnFocus()
                // Volume is raised only if the reconnect gate is not holding mute and focus was
                // granted or not needed.
                if (!reconnect.holdMute && !pausedByFocus) player.volume = 1f
                player.play()
                result.success(null)
            }
            "pause" -> {
                // A user pause clears the play intent, so reopens and prepares stay paused.
                pausedByFocus = false
                preparePlayRequested = false
                player.pause()
                result.success(null)
            }
            "dispose" -> beginDispose(result)


            "suspendForCast" -> {
                // Marks the cast state before suspending, so the suspension path and later reopens
                // see it.
                castSuspended = true
                cancelRetry()
                suspendForBackground()
                result.success(null)
            }

            "resumeAfterCast" -> {
                castSuspended = false
                // Resumes only if reopening is allowed after the cast ends.
                if (!refuseReopen()) resumeFromBackground()
                result.success(null)
            }

            "suspend" -> {
                // Suspends only in Flutter-only background mode or when reopening is forbidden.
                if (AppForeground.flutterOnly || !AppForeground.allowsReopen()) suspendForBackground()
                result.success(null)
            }

            "resume" -> {
                if (refuseReopen()) {
                    result.success(null)
                    return
                }
                resumeFromBackground()
                result.success(null)
            }

            "seekTo" -> {
                // Example: 900000 against a duration of 600000 seeks to 600000, and -5 seeks to 0.
                // Unknown durations only clamp at 0.
                val ms = call.argument<Number>("ms")?.toLong() ?: 0L
                val duration = player.duration
                val safe =
                    if (duration != C.TIME_UNSET && duration > 0) {
                        ms.coerceIn(0, duration)
                    } else {
                        ms.coerceAtLeast(0L)
                    }
                player.seekTo(safe)
                lastKnownPos = safe
                emit("position", safe)
                result.success(null)
            }
            "selectTrack" -> {
                // Marks audio as chosen even for a bad index or a non-audio group, which stops the
                // automatic audio pick.
                audioChosenForSession = true
                val group = call.argument<Int>("group") ?: -1
                val track = call.argument<Int>("index") ?: -1
                val groups = player.currentTracks.groups
                if (group !in groups.indices) {
                    result.error("bad_track", "groupe inconnu", null)
                    return
                }
                val g = groups[group]
                if (track in 0 until g.length) {
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(g.type, false)
                        .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, track))
                        .build()
                    result.success(null)
                } else {
                    result.error("bad_track", "piste inconnue", null)
                }
            }

            "disableText" -> {
                // Removes text overrides and disables the text type, then clears the displayed
                // cues.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
                emit("cues", "")
                result.success(null)
            }

            "setEngine" -> {
                // An FFMPEG request without FFmpeg video support is reported as rejected and
                // changes nothing.
                val engine = VideoEngine.fromWire(call.arguments as? String)
                if (engine == VideoEngine.FFMPEG && !ffmpegVideoReady) {
                    emitEngine("ffmpeg")
                } else {
                    // A new preferred engine resets the fallback history and reopens when a URL is
                    // open.
                    preferredEngine = engine
                    triedEngines.clear()
                    videoGaveUp = false
                    applyEngine(engine, currentUrl != null)
                }
                result.success(null)
            }

            "silence" -> {
                silenceForHandoff()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * READY cancels retries and resets the behind-live count. Buffering ends only when no held
     * image is shown.
     */
    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        if (!fresh(eventTime)) return
        when (state) {
            Player.STATE_READY -> {
                cancelRetry()
                behindLiveCount = 0
                readyThisSession = true
                // While a held frame is shown, buffering stays reported until the first new frame.
                if (holdView.visibility != View.VISIBLE) emit("buffering", false)
            }
            Player.STATE_BUFFERING -> emit("buffering", true)
            Player.STATE_ENDED -> emit("ended", null)
        }
    }

    /**
     * Reports a playback held back by a transient focus loss when Media3 manages focus.
     */
    override fun onPlaybackSuppressionReasonChanged(eventTime: AnalyticsListener.EventTime, reason: Int) {
        if (!fresh(eventTime)) return
        if (reason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS) {
            emit("audioDiag", "Focus audio (Media3) : perte passagère → lecture retenue par Android.")
        }
    }

    override fun onPlayWhenReadyChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, reason: Int) {
        if (!fresh(eventTime)) return
        if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            emit("audioDiag", "Focus audio (Media3) : PERDU → lecture mise en pause par Android.")
        }
    }

    /**
     * Handles errors in order: contrast direct path, video decoder fallback, FFmpeg audio
     * fallback, behind-live recovery, then the reconnect gate.
     */
    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        if (!fresh(eventTime) || refuseReopen()) return
        val generation = sessions.generation
        // A failure of the contrast pipeline (unsupported source or frame processing error)
        // reopens on the direct path before the ordinary reconnect handling.
        val contrastReason = (error as? ExoPlaybackException)?.rendererFormat
            ?.let { contrastDirectReason(it) }
        // A contrast-pipeline failure goes to the direct path only when
        // requestContrastDirectFallback accepts it. Otherwise the chain below continues.
        if (contrastPipelineInstalled &&
            (contrastReason != null ||
                error.errorCode == PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED) &&
            requestContrastDirectFallback(contrastReason ?: "processing_error")
        ) return
        // Renderer error → video decoder fallback first, then the audio decoder route.
        val signal = DecoderFallback.classify(error.errorCode, (error as? ExoPlaybackException)?.rendererName)
        // A decode failure ends here when takeVideoFallback handles it.
        if (signal == PictureSignal.DECODE && takeVideoFallback(signal)) return
        // An FFmpeg renderer error that is not a decode error moves AAC to the box decoder, unless
        // the stream is already forced there.
        if (!forceBoxAacDecoder && isFfmpegRendererError(error) &&
            signal != PictureSignal.DECODE) {
            requestBoxAudioFallback(AacRoute.Reason.RENDERER_ERROR)
            return
        }
        // Live stream fell behind the live window: tolerated up to maxBehindLive times
        // before falling through to the reconnect backoff.
        if (!vodMode && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW &&
            behindLiveCount < maxBehindLive) {
            // Each recovery mutes, shows the held image or buffering, and posts a rejoin for this
            // generation.
            behindLiveCount += 1
            try { player.volume = 0f } catch (_: RuntimeException) {}
            if (sawFrame && heldBitmap != null) { showHeldFrame(); emit("holdFrame", true) }
            else emit("buffering", true)
            handler.post(ViewIndexRunnable(generation, this))
            return
        }
        // Other failures → delayed retry decided by the reconnect gate.
        val delay = reconnect.onFailure()
        // A delay from the gate means a retry: mute, keep the VOD position, show the held image or
        // buffering, and schedule the reopen.
        if (delay != null) {
            try { player.volume = 0f } catch (_: RuntimeException) {}
            // Keep the reached VOD position so the retry can resume from it.
            if (vodMode && player.currentPosition > 0) lastKnownPos = player.currentPosition
            if (sawFrame && heldBitmap != null) { showHeldFrame(); emit("holdFrame", true) }
            else { emit("holdFrame", false); emit("buffering", true) }
            emit("reconnecting", true)
            scheduleRetry(delay, generation)
        } else if (!reconnect.retryPending) {
            emit("reconnecting", false)
            emit("holdFrame", false)
            emit("error", error.message)
        }
    }

    /**
     * The first frame ends reconnecting and buffering, may unmute, and sends the audio diagnostics
     * 400 ms later.
     */
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        if (!fresh(eventTime)) return
        reconnect.onRecovered()
        behindLiveCount = 0
        sawFrame = true
        // Legacy mode takes the held frame down at once; otherwise the position loop's rule does.
        if (HeldFrame.legacy) {
            hideHeldFrame()
            emit("holdFrame", false)
        }
        emit("reconnecting", false)
        emit("buffering", false)
        unmuteIfThisSession()
        emit("firstFrame", null)
        emitNativeAiStatus()
        handler.postDelayed({ sendAudioDiag() }, 400L)
    }

    /**
     * Checks selected video against the contrast pipeline, publishes the audio and text track
     * list, updates the diagnostics, then runs the automatic video and audio choices.
     */
    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
        if (!fresh(eventTime)) return
        // A selected video track the contrast pipeline cannot take reopens on the direct path.
        if (contrastPipelineInstalled) {
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_VIDEO) continue
                for (i in 0 until group.length) {
                    if (!group.isTrackSelected(i)) continue
                    val reason = contrastDirectReason(group.getTrackFormat(i))
                    // An unsupported format marks HDR or DRM even when the fallback is not taken.
                    if (reason != null) aiHdrOrDrm = true
                    if (reason != null && requestContrastDirectFallback(reason)) return
                }
            }
        }
        val list = ArrayList<Map<String, Any?>>()
        val spokenCandidates = ArrayList<SpokenCandidate>()
        tracks.groups.forEachIndexed { groupIndex, group ->
            val type = when (group.type) {
                C.TRACK_TYPE_AUDIO -> "audio"
                C.TRACK_TYPE_TEXT -> "text"
                else -> null
            } ?: return@forEachIndexed
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val format = group.getTrackFormat(i)
                val selected = group.isTrackSelected(i)
                list.add(
                    mapOf(
                        "type" to type,
                        "group" to groupIndex,
                        "index" to i,
                        "language" to format.language,
                        "label" to format.label,
                        "channels" to format.channelCount,
                        "selected" to selected,
                        "roleFlags" to format.roleFlags,
                    )
                )
                if (type == "audio") {
                    spokenCandidates.add(
                        SpokenCandidate(
                            groupIndex, i, format.language, format.label,
                            format.channelCount, selected, format.roleFlags,
                        )
                    )
                }
            }
        }
        // Audio track count and the highest channel count among unselected audio tracks.
        var audioTrackCount = 0
        var maxAltChannels = 0
        for (map in list) {
            if (map["type"] == "audio") {
                audioTrackCount++
                val channels = map["channels"] as? Int ?: 0
                // Example: a selected stereo track and an unselected 6-channel track give a count
                // of 2 and a wider value of 6.
                if (map["selected"] != true && channels > maxAltChannels) maxAltChannels = channels
            }
        }
        diag = diag.copy(audioTrackCount = audioTrackCount, widerTrackChannels = maxAltChannels)
        // The audio report is sent only once a decoder or output is known.
        if (diag.outSampleRate > 0 || diag.decoder != null) sendAudioDiag()
        emit("tracks", list)
        maybeChooseVideo(tracks)
        if (audioChosenForSession) return
        // An audio override already set means the choice was made for this session.
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_AUDIO &&
                player.trackSelectionParameters.overrides.containsKey(group.mediaTrackGroup)) {
                audioChosenForSession = true
                return
            }
        }
        // SpokenTrackChoice picks from the audio candidates using the preferred language. Null
        // leaves the selection as it is.
        val candidate = SpokenTrackChoice.pick(spokenCandidates, prefAudio) ?: return
        audioChosenForSession = true
        val generation = sessions.generation
        // Applied later, only for the same session and only if the group still exists.
        handler.post {
            if (sessions.generation != generation) return@post
            val group = player.currentTracks.groups.getOrNull(candidate.group) ?: return@post
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, candidate.index))
                .build()
        }
    }

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
        // Intentionally ignored.
    }


    /** Records the initialized video decoder and reports it to Flutter. */
    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        // A fresh decoder restarts cadence and the black-picture clock and records its name for
        // the video diagnostics.
        if (!fresh(eventTime)) return
        // New decoder: restart cadence tracking.
        resetVideoCadence()
        videoDecoderReady = true
        decoderReadyAtMs = SystemClock.elapsedRealtime()
        emit("videoDecoder", decoderName)
        videoDiagDecoder = decoderName
        noteVideoDiag()
    }

    /** Reports the new video source format and its dynamic range to Flutter. */
    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // Records whether the source needs the direct path and reopens on it if needed. Otherwise
        // it ties size measurements to this session and reports the source.
        if (!fresh(eventTime)) return
        // A source the contrast pipeline cannot take reopens on the direct path.
        val contrastReason = contrastDirectReason(format)
        // Cleared for SDR sources without DRM and set otherwise, and aiSourceKnown marks the
        // format as measured.
        aiHdrOrDrm = contrastReason != null
        aiSourceKnown = true
        if (contrastReason != null && requestContrastDirectFallback(contrastReason)) return
        resetVideoCadence()
        // Output-size reports are tied to this session.
        outputSizeSession.set(currentUrl?.let {
            OutputSizeSession(sessions.generation, it, player, contrastPipelineInstalled)
        })
        // Dolby Vision is detected by MIME type first. Otherwise the color transfer gives PQ, HLG
        // or SDR, and null when unknown.
        val dynamicRange = when {
            format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION -> "dolbyVision"
            format.colorInfo?.colorTransfer == C.COLOR_TRANSFER_ST2084 -> "pq"
            format.colorInfo?.colorTransfer == C.COLOR_TRANSFER_HLG -> "hlg"
            format.colorInfo?.colorTransfer == C.COLOR_TRANSFER_SDR -> "sdr"
            else -> null
        }
        emit(
            "videoSource",
            mapOf(
                "width" to format.width.positive(),
                "height" to format.height.positive(),
                "mimeType" to format.sampleMimeType,
                "dynamicRange" to dynamicRange,
                "frameRate" to format.frameRate.takeIf { it.isFinite() && it > 0f },
            )
        )
        videoDiagSource = buildString {
            append(format.sampleMimeType ?: "type inconnu")
            format.codecs?.takeIf { it.isNotBlank() }?.let { append(" ($it)") }
            append(", ${format.width.positive()}×${format.height.positive()}, ")
            append(
                when (dynamicRange) {
                    "dolbyVision" -> "Dolby Vision"
                    "hlg" -> "HDR (HLG)"
                    "pq" -> "HDR (PQ)"
                    "sdr" -> "SDR"
                    else -> "HDR/SDR non renseigné"
                }
            )
        }
        noteVideoDiag()
        // A positive rate is stored for the AI engine and used for display mode matching.
        format.frameRate.takeIf { it > 0f }?.let {
            contentFps = it
            applyFrameRate(it)
        }
    }

    /** Reports the output size measured by the renderer. */
    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        // Renderer-reported sizes carry their own origin, so they are emitted alongside the GL
        // measurements.
        if (!fresh(eventTime)) return
        emitMeasuredOutputSize(
                MeasuredVideoSize(videoSize.width.positive(), videoSize.height.positive()),
                "renderer_callback"
            )
        }
}
