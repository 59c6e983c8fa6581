package com.renrelix.native_video_player

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AppForeground
import com.renrelix.native_video_player.logic.AudioFixes
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.HeldFrame
import com.renrelix.native_video_player.logic.HybridHdr
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ProbeAttach
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView
import java.util.HashSet

@UnstableApi
class NativeVideoView(
    context: Context,
    _messenger: BinaryMessenger,
    channel: MethodChannel,
    eventChannel: EventChannel,
) : PlatformView, MethodCallHandler, AnalyticsListener {

    private lateinit var player: ExoPlayer
    /**
     * -1 means no key is assigned yet.
     */
    private var playerKey: Int = -1

    internal lateinit var audioChain: ZunoAudioChain

    private lateinit var clearVoiceProcessor: ClearVoiceProcessor
    private var clearVoiceEnabled = false

    private lateinit var contrastEffect: VideoContrastEffects

    internal var diag = AudioSnapshot()

    private var frameRateMatchEnabled = false
    @Volatile private var aiSourceKnown = false
    @Volatile private var aiHdrOrDrm = true
    @Volatile private var contentFps = 0f

    @Volatile private var ffmpegAudioActive = false

    @Volatile private var forceBoxAacDecoder = false

    private var boxFailure: AacRoute.Failure? = null

    @Volatile private var platformAacGaveUp = false

    @Volatile private var contrastPipelineInstalled = false
    private var contrastRequested = false
    private var contrastBypassReason: String? = null
    private var contrastFallbackPosted = false

    private var suspended = false
    private var castSuspended = false

    private var pausedByFocus = false

    private var lastDiagText: String? = null

    private var behindLiveCount = 0

    private var preferredEngine: VideoEngine = VideoEngine.NATIVE
    private var installFfmpegVideo = false

    /**
     * Engines already attempted for the current address. It is cleared on setUrl and on an
     * explicit engine change.
     */
    private val triedEngines = HashSet<VideoEngine>()

    private var videoGaveUp = false

    private var videoDiagSource: String? = null

    private var videoDiagDecoder: String? = null
    private var videoDiagLast: String? = null

    private var dartEpoch: Int? = null

    private var preparePlayRequested = false

    private var currentUrl: String? = null
    private var vodMode = false

    private var sawFrame = false

    /**
     * -1 means no duration has been sent for the current address. It is reset on every setUrl.
     */
    private var lastSentDuration = -1L

    private var lastKnownPos = 0L

    private var diagLastUnderrunSentMs = 0L
    private var audioChosenForSession = false
    private var videoChosenForSession = false

    internal var released = false
    /**
     * The gate reopens through applyEngine with reopening forced on.
     */
    private val reconnect = ReconnectGate(ReconnectPolicy.ALL_P_CHANNEL) { applyEngine(it, true) }


    /**
     * Each flag is computed once per process, on first access, and shared by every view. A failure
     * to load the native libraries counts as unavailable instead of propagating.
     */
    companion object {
        private fun loadFfmpegAacFlag(): Boolean {
            return try {
                FfmpegLibsLoader.load()
                val available = ZunoFfmpegBridge.eAudioAvailable()
                Log.i("NativeVideoPlayer", "ffmpeg AAC disponible=$available")
                available
            } catch (t: Throwable) {
                Log.w("NativeVideoPlayer", "ffmpeg AAC indisponible", t)
                false
            }
        }

        private fun loadFfmpegMp2Flag(): Boolean {
            return try {
                FfmpegLibsLoader.load()
                val available = ZunoFfmpegBridge.mp2Available()
                Log.i("NativeVideoPlayer", "ffmpeg MP2 disponible=$available")
                available
            } catch (t: Throwable) {
                Log.w("NativeVideoPlayer", "ffmpeg MP2 indisponible", t)
                false
            }
        }

        val ffmpegVideoReady: Boolean by lazy { loadFfmpegVideoReady() }

        private fun loadFfmpegVideoReady(): Boolean {
            return try {
                FfmpegLibsLoader.load()
                val available = ZunoFfmpegVideoBridge.videoAvailable()
                Log.i("NativeVideoPlayer", "ffmpeg vidéo disponible=$available")
                available
            } catch (t: Throwable) {
                Log.w("NativeVideoPlayer", "ffmpeg vidéo indisponible", t)
                false
            }
        }

        internal val ffmpegReady: Boolean by lazy { loadFfmpegReady() }

        private val ffmpegAac: Boolean by lazy { loadFfmpegAacFlag() }

        private val ffmpegMp2: Boolean by lazy { loadFfmpegMp2Flag() }

        private fun loadFfmpegReady(): Boolean {
            return try {
                FfmpegLibsLoader.load()
                val available = ZunoFfmpegVideoBridge.available()
                Log.i("NativeVideoPlayer", "ffmpeg disponible=$available vidéo=$ffmpegVideoReady")
                available
            } catch (t: Throwable) {
                Log.w("NativeVideoPlayer", "ffmpeg audio indisponible", t)
                false
            }
        }

        /**
         * One table for all views in the process decides which player key may produce sound.
         */
        val owners = ExclusiveAudio()
    }

    /** Handles the commands sent from the Dart side over the method channel. */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "setUrl" -> {
                dartEpoch = call.argument<Number>("epoch")?.toInt()
                val url = call.argument<String>("url")
                if (url.isNullOrEmpty()) {
                    result.error("no_url", "setUrl appelé sans url", null); return
                }
                // A new address drops everything learned about the previous source: the AI flags
                // and frame rate go back to their initial values, and track overrides are cleared
                // so a choice made on the last channel is not applied to this one.
                if (url != currentUrl) {
                    aiSourceKnown = false
                    aiHdrOrDrm = true
                    contentFps = 0f
                    player.trackSelectionParameters =
                        player.trackSelectionParameters.buildUpon().clearOverrides().build()
                    contrastBypassReason = null
                    contrastFallbackPosted = false
                }
                // While cast-suspended or while the app may not reopen, only the address, VOD flag
                // and start position are recorded and the view is marked suspended. Nothing is
                // opened here.
                if (castSuspended || !AppForeground.allowsReopen()) {
                    cancelRetry()
                    applyPreferredTracks(call)
                    currentUrl = url
                    vodMode = call.argument<Boolean>("vod") ?: false
                    lastKnownPos = call.argument<Number>("startMs")?.toLong() ?: 0L
                    suspended = true
                    refuseReopen()
                    result.success(null); return
                }
                cancelRetry()
                // Must be read before currentUrl is overwritten below, or every call would count
                // as the same URL.
                val sameUrl = url == currentUrl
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
                // Each setUrl starts a fresh engine fallback cycle: no engine counts as tried and
                // video has not given up.
                triedEngines.clear()
                videoGaveUp = false
                restorePreferredEngine()
                val zap = PlayerCensus.onZap(AacRoute.key(url))
                emit("audioDiag", "Zap : n°$zap.")
                boxFailure = AacRoute.decideForOpen(url, AudioFixes.keepFfmpeg)
                // True exactly when decideForOpen returned a failure for this address.
                forceBoxAacDecoder = boxFailure != null
                boxFailure?.let { f ->
                    emit("audioDiag",
                        "Repli : cette chaîne est jouée par le décodeur AAC de la box (${f.reason.label} au zap n°${f.zap} ; zap en cours n°$zap).")
                }
                platformAacGaveUp = false

                // The snapshot is rebuilt per open but keeps the current clear-voice setting.
                diag = AudioSnapshot(clearVoice = clearVoiceEnabled)
                diagLastUnderrunSentMs = 0L
                lastDiagText = null

                applyPreferredTracks(call)
                // Only VOD with a positive start gets a start position. Live always opens at the
                // player's default position.
                openCurrent(startUs = if (vodMode && startMs > 0) startMs else null)
                armFfmpegReadyWatchdog()
                result.success(null)
            }

            "setHdrCompat" -> {
                HybridHdr.manual = call.arguments as? Boolean ?: false
                result.success(null)
            }

            "setContrast" -> {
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
                frameRateMatchEnabled = call.arguments as? Boolean ?: false
                if (!frameRateMatchEnabled) clearFrameRateMode()
                else if (contentFps > 0f) applyFrameRate(contentFps)
                result.success(null)
            }

            "setClearVoice" -> {
                val next = call.arguments as? Boolean ?: false
                // Setting the same value is a no-op, so repeated calls never reopen the stream.
                if (next == clearVoiceEnabled) {
                    result.success(null)
                    return
                }
                clearVoiceEnabled = next
                clearVoiceProcessor.setEnabled(next)
                // With media loaded the chain is reopened so the processor change takes effect.
                // VOD resumes at its last position, while live rejoins the edge. A reported
                // position of 0 never overwrites a known one. With nothing loaded, only the audio
                // attributes are reapplied.
                if (!released && currentUrl != null && player.playbackState != Player.STATE_IDLE) {
                    if (vodMode) {
                        val pos = player.currentPosition
                        if (pos > 0L) lastKnownPos = pos
                    }
                    openCurrent(startUs = if (vodMode) lastKnownPos else null)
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
                val next = call.arguments as? Boolean ?: false
                // Must be compared before AudioFixes.output48k is overwritten. Only a real change
                // triggers the notice and the reopen.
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
                        openCurrent(startUs = if (vodMode) lastKnownPos else null)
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
                val next = call.arguments as? Boolean ?: false
                // True only for an off-to-on change. Turning it off, or repeating the same value,
                // never reopens.
                val changed = next && !AudioFixes.probe
                AudioFixes.probe = next
                setProbeEnabled(AudioFixes.probe)

                // Turning the probe off clears its fields in the snapshot: component 13 and
                // component 20 are emptied, and the last four are reset to false, false, 0 and
                // null.
                if (!AudioFixes.probe && !released) {
                    // Clears the probe readings and keeps the rest of the snapshot.
                    diag = diag.copy(
                        diag.component1(), diag.component2(), diag.component3(), diag.component4(),
                        diag.component5(), diag.component6(), diag.component7(), diag.component8(),
                        diag.component9(), diag.component10(), diag.component11(), diag.component12(),
                        null, diag.component14(), diag.component15(), diag.component16(),
                        diag.component17(), diag.component18(), diag.component19(), emptyList(),
                        diag.component21(), false, false, 0, null)
                    sendAudioDiag()
                } else if (ProbeAttach.shouldReopen(changed, probeIsPlaying())) {
                    emit("audioDiag",
                        "Sonde : allumée. On rouvre la chaîne pour la brancher, sans changer les échantillons.")
                    if (vodMode) {
                        val pos = player.currentPosition
                        if (pos > 0L) lastKnownPos = pos
                    }
                    openCurrent(startUs = if (vodMode) lastKnownPos else null)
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
                // The order matters. Reopen refusal comes first, then exclusive ownership, then
                // resuming a suspended view. Only a live, owned, active view reaches
                // player.play().
                if (refuseReopen()) {
                    result.success(null)
                    return
                }
                // A negative key means this view holds no slot in the exclusive-audio table, so
                // the ownership check is skipped. When another key owns audio, play is silently
                // ignored and still reports success.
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
                // The flag is cleared before requestOwnFocus and read again after it, so volume is
                // restored only if that call left it false and the reconnect gate is not holding
                // mute.
                pausedByFocus = false
                preparePlayRequested = true
                requestOwnFocus()
                if (!reconnect.holdMute && !pausedByFocus) player.volume = 1f
                player.play()
                result.success(null)
            }
            "pause" -> {
                pausedByFocus = false
                preparePlayRequested = false
                player.pause()
                result.success(null)
            }
            "dispose" -> beginDispose(result)


            "suspendForCast" -> {
                castSuspended = true
                cancelRetry()
                suspendForBackground()
                result.success(null)
            }

            "resumeAfterCast" -> {
                castSuspended = false
                // castSuspended is cleared first, because setUrl also refuses to open while it is
                // set.
                if (!refuseReopen()) resumeFromBackground()
                result.success(null)
            }

            "suspend" -> {
                // A plain suspend only takes effect in Flutter-only background mode or when
                // reopening is not allowed. Otherwise playback keeps running.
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
                // The target is clamped to the known duration. With a duration of 60000, 75000
                // becomes 60000 and -500 becomes 0. When the duration is unknown or 0, as for
                // live, only the lower bound applies.
                val ms = call.argument<Number>("ms")?.toLong() ?: 0L
                val duration = player.duration
                val safe =
                    if (duration != C.TIME_UNSET && duration > 0) {
                        ms.coerceIn(0, duration)
                    } else {
                        ms.coerceAtLeast(0L)
                    }
                player.seekTo(safe)
                // Stored at once so that a reopen before the player reports a position still
                // resumes at the requested point.
                lastKnownPos = safe
                emit("position", safe)
                result.success(null)
            }
            "selectTrack" -> {
                // Marked even when the request below is rejected.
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
                    // Re-enabling the type undoes a previous disableText for that track type
                    // before the override is applied.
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
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
                // An empty cue string is sent so the Dart side clears any subtitle still on
                // screen.
                emit("cues", "")
                result.success(null)
            }

            "setEngine" -> {
                val engine = VideoEngine.fromWire(call.arguments as? String)
                // An unavailable FFmpeg engine leaves the preference and the tried set untouched.
                // The channel still gets an engine event.
                if (engine == VideoEngine.FFMPEG && !ffmpegVideoReady) {
                    emitEngine("ffmpeg")
                } else {
                    preferredEngine = engine
                    triedEngines.clear()
                    videoGaveUp = false
                    // Reopens only when an address has been set. Otherwise the choice applies at
                    // the next setUrl.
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

}
