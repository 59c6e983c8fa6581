package com.renrelix.native_video_player

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.renrelix.native_video_player.ai.AiPictureEngine
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioRouteState
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.AudioSpectrum
import com.renrelix.native_video_player.logic.AudioStages
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.GlSurfaceGate
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ProbeAttach
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.SpokenCandidate
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

@UnstableApi
class NativeVideoView(
    context: Context,
    viewId: Int,
    creationParams: Map<String, Any>?,
    messenger: BinaryMessenger,
) : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {

    private val sessions = PlaybackSession()
    private lateinit var player: ExoPlayer
    private var currentUrl: String? = null
    private var prefAudio: String? = null
    private var preparePlayRequested: Boolean = false
    private var suspended: Boolean = false
    internal var released: Boolean = false
    private var disposeStarted: Boolean = false

    private val reconnect = ReconnectGate()

    private var deferredStartMs: Long? = null

    private var playerKey: Int = -1

    private var waitToken: Int = 0

    private var deferredToken: Int = 0

    private var openDeferred: Boolean = false

    private var vodMode: Boolean = false

    private var lastKnownPos: Long = 0L

    /** Whether the current player was built with the contrast (OpenGL) pipeline. */
    @Volatile
    private var contrastPipelineInstalled: Boolean = false

    @Volatile
    private var forceBoxAacDecoder: Boolean = false

    @Volatile
    private var platformAacGaveUp: Boolean = false

    private val audioGate = AudioGate()

    private lateinit var frameClock: VideoFrameMetadataListener

    private var aiPlaybackLease: AutoCloseable? = null

    private var sawFrame: Boolean = false

    private var castSuspended: Boolean = false

    private var pausedByFocus: Boolean = false

    private var dartEpoch: Int? = null

    private var outputReady: Boolean = false

    private var surfaceWaitToken: Int = 0

    private var prepareQueued: Boolean = false

    private var queuedStartMs: Long? = null

    private var glBound: Boolean = false

    private var glBindBroken: Boolean = false

    private var heldBitmap: Bitmap? = null

    private val aiPicture = AiPictureEngine(context)
    private val aiLeaseOwner = Any()

    private val clearVoiceProcessor = ClearVoiceProcessor()
    internal val audioChain = ZunoAudioChain()

    /** Cached "Clear Voice" choice. */
    private var clearVoiceEnabled: Boolean = false

    private var boundWidth: Int = -1
    private var boundHeight: Int = -1

    private var installFfmpegVideo: Boolean = false

    internal val handler = Handler(Looper.getMainLooper())
    private val surfaceView = SurfaceView(context)
    private val holdView = ImageView(context)
    private val audioManager: AudioManager? = context.getSystemService(AudioManager::class.java)

    internal var heardReady: Boolean = false
    internal var heard: List<Heard> = emptyList()

    /** Audio chain diagnostics sent to Dart. */
    internal var diag = AudioSnapshot()

    /** Pushes a probe verdict onto the stage checklist of the audio diagnostics. */
    internal fun onProbe(stage: String, judgement: AudioSpectrum.Judgement) {
        // Posted to the main looper, so diag is only replaced on that thread.
        handler.post {
            if (released) return@post
            // The new reading replaces any earlier one with the same stage id.
            val updated = diag.stages.associateBy { it.id } + (stage to AudioStages.Reading(stage, judgement))
            // Stages are put in AudioStages.ORDER; an id not listed there is dropped.
            val ordered = AudioStages.ORDER.mapNotNull { updated[it] }
            // The decoder stage's verdict wins, else the last stage's.
            val aggregate = ordered.firstOrNull { it.id == "decodeur" }?.judgement
                ?: ordered.lastOrNull()?.judgement
            diag = diag.copy(stages = ordered, judgement = aggregate)
            sendAudioDiag()
        }
    }

    private fun openCurrent(
        startPositionMs: Long?,
        playWhenReady: Boolean? = null,
        resume: Boolean = false,
    ) {
        if (currentUrl == null || released || disposeStarted) return
        if (refuseReopen()) return
        // Pipeline changed since the last open, or GL is bound → rebuild.
        val usesContrastPipelineNow = useContrastPipeline(installFfmpegVideo)
        // A rebuild happens only when the pipeline choice differs from the one the current player
        // was built with.
        val rebuildForContrastPipeline = contrastPipelineInstalled != usesContrastPipelineNow
        if (rebuildForContrastPipeline || glBound) {
            rebuildPlayer()
            emitImageCaps()
        }
        if (sawFrame && heldBitmap != null) {
            showHeldFrame()
        }
        val key = playerKey
        // A key of -1 means no key, so nothing is claimed.
        if (key >= 0) owners.claim(key)
        silenceForHandoff()
        // A null playWhenReady means play.
        preparePlayRequested = playWhenReady ?: true
        pausedByFocus = resume
        val generation = sessions.generation
        dartEpoch?.let { emit("ack", it) }
        if (holdView.visibility == View.VISIBLE) emit("holdFrame", true)
        // The emits above run before the player is touched, so this is re-checked: if the view was
        // released or disposed, or a newer generation began meanwhile, this open stops here.
        if (released || generation != sessions.generation || disposeStarted) return

        player.setAudioAttributes(
            movieAudioAttributes(),
            AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus),
        )
        // If Media3 handles focus, our own request is abandoned so that focus is not held twice;
        // otherwise focus is requested only when playback should start and is not paused by focus.
        if (AudioFocusPolicy.media3HandlesFocus(AudioFixes.androidFocus)) {
            abandonOwnFocus()
        } else if (preparePlayRequested && !pausedByFocus) {
            requestOwnFocus()
        }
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
            // Each deferred open bumps waitToken, so only the newest 1500 ms timeout can act; an
            // older one finds a different token and does nothing.
            val token = ++waitToken
            handler.postDelayed({
                if (token == waitToken && !released && openDeferred) {
                    val timeoutTick = audioGate.onTimeout(PlayerCensus.tracksAlive())
                    // The open is finished only if the gate agrees on timeout; otherwise it stays
                    // deferred.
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
        val total = PlayerCensus.tracksAlive()
        if (!heardReady) return AudioRouteState.Owner.unknown(total)
        // When no configuration carries a uid above zero, ours is null, meaning our share of the
        // heard outputs cannot be told apart.
        val ours = if (heard.any { it.uid > 0 }) heard.count { it.uid == Process.myUid() } else null
        return AudioRouteState.attribute(heard.size, ours, total)
    }

    /** Devices this app's movie output would route to now. */
    private fun plannedTypes(): List<Int> {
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
                // runCatching is inline, so this returns from plannedTypes; an exception instead
                // falls through to the empty list.
                return audioManager.getAudioDevicesForAttributes(attrs).map { it.type }
            }
        }
        return emptyList()
    }

    /** Client uid of a playback configuration, read by reflection; -1 when unavailable. */
    internal fun playbackClientUid(configuration: AudioPlaybackConfiguration): Int {
        if (Build.VERSION.SDK_INT < 28) return -1
        try {
            // getClientUid is looked up by reflection; any failure, or a result that is not an
            // Int, gives -1.
            val uid = AudioPlaybackConfiguration::class.java.getMethod("getClientUid").invoke(configuration) as? Int
            if (uid != null) return uid
        } catch (_: Exception) {
        }
        return -1
    }

    /**
     * Zero and negative values both map to 0, e.g. -1 gives 0.
     */
    private fun positive(value: Int): Int = if (value > 0) value else 0

    private fun preferFfmpegFor(mimeType: String?): Boolean {
        if (!ffmpegReady) return false
        if (mimeType == "audio/mp4a-latm") {
            return AudioFixes.ffmpegForAac(
                AudioFixes.preferPlatformAac,
                platformAacGaveUp,
                forceBoxAacDecoder,
                true,
                ffmpegAac,
            )
        }
        // Forcing the box AAC decoder also turns FFmpeg off for MP2.
        if (forceBoxAacDecoder) return false
        if (mimeType == "audio/mpeg-L2") return ffmpegMp2
        return false
    }

    private fun prepareCurrent(startPositionMs: Long?) {
        val url = currentUrl ?: return
        if (released || disposeStarted) return
        val generation = sessions.generation
        val p = player

        val trackParams = p.trackSelectionParameters
            .buildUpon()
            .setPreferredAudioRoleFlags(C.ROLE_FLAG_MAIN)
            .apply {
                val lang = prefAudio
                if (!lang.isNullOrBlank()) setPreferredAudioLanguage(lang)
            }
            .build()
        p.trackSelectionParameters = trackParams

        val item = MediaItem.Builder()
            .setUri(url)
            .setTag(generation)
            .build()

        // Resume from a specific position.
        if (startPositionMs != null && startPositionMs > 0) {
            p.setMediaItem(item, startPositionMs)
        } else {
            p.setMediaItem(item)
        }

        reconnect.armMute()
        // Every new media item starts at volume 0, with the reconnect gate armed for that mute.
        p.volume = 0f

        // The lease is taken once and kept across reopens.
        if (aiPlaybackLease == null) aiPlaybackLease = aiPicture.acquirePlayback(aiLeaseOwner)
        queueOrPrepare(startPositionMs)
    }

    /** Whether a player with a URL is set up and not idle. */
    private fun probeIsPlaying(): Boolean {
        // Reading an uninitialized lateinit player throws UninitializedPropertyAccessException, a
        // RuntimeException, so that case also reports false.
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
        if (released || disposeStarted) return
        queuedStartMs = startPositionMs
        // Prepare runs at once without the contrast pipeline, with GL already bound, or when
        // binding failed, so a broken bind never leaves the prepare waiting. Bumping
        // surfaceWaitToken voids any pending surface timeout.
        if (!contrastPipelineInstalled || glBound || glBindBroken) {
            prepareQueued = false
            surfaceWaitToken++
            finishPrepare()
            return
        }
        prepareQueued = true
        // The queued prepare is flushed only when the surface is ready and no buffer-size change
        // is pending; otherwise the surface timeout is armed.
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
        // A rebuild before the first player exists does nothing.
        if (!::player.isInitialized) return
        if (released || disposeStarted) return
        val old = player
        // Read before buildConfiguredPlayer, so it reflects the outgoing player's pipeline and
        // decides whether the surface is renewed.
        val rebuildForContrastPipeline = contrastPipelineInstalled
        val fresh = buildConfiguredPlayer()
        fresh.trackSelectionParameters = old.trackSelectionParameters
        // The census counts the new player before the old one is released, so for a moment both
        // are counted.
        PlayerCensus.playerCreated()
        player = fresh
        forceCloseOurAudio("Moteur vidéo : AudioTrack de l'ancien lecteur compté rendu.")
        // Failures while detaching or releasing the old player are swallowed so the swap to the
        // fresh player always completes.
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
        // Counted as released even when stop or release threw above, so the census does not stay
        // high.
        PlayerCensus.playerReleased()
        if (rebuildForContrastPipeline) renewVideoSurface()
        attachToSurface(fresh)
    }

    private fun renewVideoSurface() {
        if (surfaceView.visibility != View.VISIBLE) return
        surfaceView.visibility = View.GONE
        surfaceView.visibility = View.VISIBLE
    }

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

    private fun refuseReopen(): Boolean {
        if (castSuspended) return true
        if (AppForeground.allowsReopen()) return false
        AppForeground.noteRefuse()?.let { emit("audioDiag", it) }
        return true
    }

    /** Reopens the current stream so that the player is rebuilt for the contrast pipeline. */
    private fun reopenForContrastPipeline() {
        if (!::player.isInitialized) return
        if (released || disposeStarted || currentUrl == null) return
        val p = player
        val preparedPlayback = p.playbackState != Player.STATE_IDLE
        // A reopen happens only for a prepared player while the app allows reopening and cast has
        // not suspended playback.
        if (!preparedPlayback || !AppForeground.allowsReopen() || castSuspended) return
        cancelRetry()
        val resume = pausedByFocus
        // A focus pause still counts as playing, so the reopen keeps the intent to resume.
        val wasPlaying = player.playWhenReady || resume
        // Live streams reopen at the default position; VOD takes the larger of the live position
        // and lastKnownPos, so a position that already dropped to 0 does not lose the place.
        val seekMs = if (vodMode) maxOf(player.currentPosition, lastKnownPos) else 0L
        emit("reopen", null)
        if (vodMode) lastKnownPos = seekMs
        openCurrent(if (vodMode) seekMs else null, wasPlaying, resume)
    }

    private fun yn(capabilities: AudioCapabilities, encoding: Int): String =
        if (capabilities.supportsEncoding(encoding)) "oui" else "non"

    companion object {
        val owners: ExclusiveAudio = ExclusiveAudio()

        /**
         * Each check runs once per process; if isAvailable throws, FFmpeg is treated as
         * unavailable and every dependent flag is false.
         */
        private val ffmpegAac: Boolean by lazy { ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AAC) }
        private val ffmpegMp2: Boolean by lazy { ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2) }
        internal val ffmpegReady: Boolean by lazy { runCatching { FfmpegLibrary.isAvailable() }.getOrDefault(false) }
        val ffmpegVideoReady: Boolean by lazy { ffmpegReady && FfmpegLibrary.supportsFormat(MimeTypes.VIDEO_H264) }

        private val onOutputSurfaceChangedCallback: NativeVideoView.() -> Unit = {
            if (!released && !disposeStarted && this::player.isInitialized && refreshOutputReady()) {
                if (glBound) {
                    val bounds = surfaceView.holder.surfaceFrame
                    // Once GL is bound, a change of surface size from the bound size falls back to
                    // the direct path instead of re-binding.
                    if (bounds.width() != boundWidth || bounds.height() != boundHeight) {
                        requestContrastDirectFallback("surface")
                    }
                } else if (!applyPendingBufferSize() && prepareQueued) {
                    flushQueuedPrepare()
                }
            }
        }

        private val onPlayerErrorCallback: NativeVideoView.(Int) -> Unit = { token ->
            if (!released && token == sessions.generation) openCurrent(null)
        }

        private val onRenderedFirstFrameCallback: NativeVideoView.() -> Unit = {
            if (!released) maybeCopyFrame(true)
        }

        private val onTracksChangedCallback: NativeVideoView.(Int, SpokenCandidate) -> Unit = { token, candidate ->
            if (!released && token == sessions.generation) {
                val p = player
                val group = p.currentTracks.groups.getOrNull(candidate.group)
                // The candidate is applied only if its group exists, is audio, and its index lies
                // within the group.
                if (group != null && group.type == C.TRACK_TYPE_AUDIO && candidate.index in 0 until group.length) {
                    p.trackSelectionParameters = p.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                        .setOverrideForType(
                            TrackSelectionOverride(group.mediaTrackGroup, candidate.index),
                        ).build()
                }
            }
        }
    }

}
