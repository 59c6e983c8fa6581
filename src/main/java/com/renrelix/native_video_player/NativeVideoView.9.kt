package com.renrelix.native_video_player

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.AacRoute
import com.renrelix.native_video_player.logic.AudioSnapshot
import com.renrelix.native_video_player.logic.DecoderFallback
import com.renrelix.native_video_player.logic.ExclusiveAudio
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import com.renrelix.native_video_player.logic.PictureSignal
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.SpokenCandidate
import com.renrelix.native_video_player.logic.SpokenTrackChoice
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicReference

@UnstableApi
class NativeVideoView : PlatformView, MethodChannel.MethodCallHandler, AnalyticsListener {
    /**
     * Bound to the main looper, so every post and delayed post here runs on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var aiSourceKnown = false
    private var audioChosenForSession = false
    private var behindLiveCount = 0
    @Volatile
    private var contentFps = 0f
    @Volatile
    private var contrastPipelineInstalled = false
    private var decoderReadyAtMs = 0L
    @Volatile
    private var forceBoxAacDecoder = false
    private var lastKnownPos = 0L
    private var prefAudio: String? = null
    private var sawFrame = false
    private var videoDecoderReady = false
    private var vodMode = false
    private val holdView: ImageView
    @Volatile
    private var aiHdrOrDrm = false
    private val reconnect: ReconnectGate
    private val maxBehindLive: Int
    private val sessions: PlaybackSession
    internal var diag: AudioSnapshot
    private val outputSizeSession: AtomicReference<OutputSizeSession?>
    private lateinit var player: ExoPlayer

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        if (!fresh(eventTime)) return
        when (state) {
            Player.STATE_READY -> {
                // Cancels any scheduled retry so it cannot reopen a stream that has already
                // recovered.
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

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        if (!fresh(eventTime) || refuseReopen()) return
        // Captured now so that delayed work can tell whether a newer session replaced this one.
        val generation = sessions.generation
        // A failure of the contrast pipeline (unsupported source or frame processing error)
        // reopens on the direct path before the ordinary reconnect handling.
        val contrastReason = (error as? ExoPlaybackException)?.rendererFormat
            ?.let { contrastDirectReason(it) }
        // This path is tried only while the contrast pipeline is installed. If
        // requestContrastDirectFallback returns false, handling continues with the decoder
        // fallbacks below.
        if (contrastPipelineInstalled &&
            (contrastReason != null ||
                error.errorCode == PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED) &&
            requestContrastDirectFallback(contrastReason ?: "processing_error")
        ) return
        // Renderer error → video decoder fallback first, then the audio decoder route.
        val signal = DecoderFallback.classify(error.errorCode, (error as? ExoPlaybackException)?.rendererName)
        // If no video fallback is taken, the error continues to the audio and reconnect handling.
        if (signal == PictureSignal.DECODE && takeVideoFallback(signal)) return
        // The audio decoder route is taken once per forced state and never for a DECODE signal, so
        // a picture decode failure is never misrouted to audio.
        if (!forceBoxAacDecoder && isFfmpegRendererError(error) &&
            signal != PictureSignal.DECODE) {
            requestBoxAudioFallback(AacRoute.Reason.RENDERER_ERROR)
            return
        }
        // Live stream fell behind the live window: tolerated up to maxBehindLive times
        // before falling through to the reconnect backoff.
        if (!vodMode && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW &&
            behindLiveCount < maxBehindLive) {
            behindLiveCount += 1
            // A failure to mute is ignored so the recovery still goes ahead.
            try { player.volume = 0f } catch (_: RuntimeException) {}
            if (sawFrame && heldBitmap != null) { showHeldFrame(); emit("holdFrame", true) }
            else emit("buffering", true)
            // The reopen is posted, and skipped if a newer session started before it runs. It
            // seeks to the default position so playback rejoins the live window instead of the
            // lost position.
            handler.post {
                if (sessions.generation == generation) {
                    player.seekToDefaultPosition()
                    player.prepare()
                }
            }
            return
        }
        // Other failures → delayed retry decided by the reconnect gate.
        val delay = reconnect.onFailure()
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

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        if (!fresh(eventTime)) return
        reconnect.onRecovered()
        behindLiveCount = 0
        sawFrame = true
        hideHeldFrame()
        emit("holdFrame", false)
        emit("reconnecting", false)
        emit("buffering", false)
        unmuteIfThisSession()
        emit("firstFrame", null)
        emitNativeAiStatus()
        // The audio diagnostics are sent 400 ms after the first frame. This post is not checked
        // against the session generation.
        handler.postDelayed({ sendAudioDiag() }, 400L)
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
        if (!fresh(eventTime)) return
        // A selected video track the contrast pipeline cannot take reopens on the direct path.
        if (contrastPipelineInstalled) {
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_VIDEO) continue
                for (i in 0 until group.length) {
                    if (!group.isTrackSelected(i)) continue
                    val reason = contrastDirectReason(group.getTrackFormat(i))
                    // Only sets the flag here and never clears it. It is recomputed for each new
                    // input format.
                    if (reason != null) aiHdrOrDrm = true
                    if (reason != null && requestContrastDirectFallback(reason)) return
                }
            }
        }
        val list = ArrayList<Map<String, Any?>>()
        val spokenCandidates = ArrayList<SpokenCandidate>()
        // groupIndex counts all groups, video included, so it matches the index into
        // currentTracks.groups used when the override is applied.
        tracks.groups.forEachIndexed { groupIndex, group ->
            val type = when (group.type) {
                C.TRACK_TYPE_AUDIO -> "audio"
                C.TRACK_TYPE_TEXT -> "text"
                else -> null
            } ?: return@forEachIndexed
            for (i in 0 until group.length) {
                // Unsupported tracks are skipped, so the listed "index" values within a group may
                // have gaps.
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
        // For example, with selected stereo (2) and an unselected 5.1 track (6), this gives 6. An
        // unknown count (Format.NO_VALUE, -1) never raises it above 0.
        var maxAltChannels = 0
        for (map in list) {
            if (map["type"] == "audio") {
                audioTrackCount++
                val channels = map["channels"] as? Int ?: 0
                if (map["selected"] != true && channels > maxAltChannels) maxAltChannels = channels
            }
        }
        diag = diag.copy(audioTrackCount = audioTrackCount, maxAltChannels = maxAltChannels)
        // Diagnostics are pushed only once a sample rate or decoder is known. Otherwise the counts
        // wait for the next diagnostic send.
        if (diag.outSampleRate > 0 || diag.decoder != null) sendAudioDiag()
        emit("tracks", list)
        maybeChooseVideo(tracks)
        // The automatic spoken-track choice runs at most once per session.
        if (audioChosenForSession) return
        // An audio override already set means the choice was made for this session.
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_AUDIO &&
                player.trackSelectionParameters.overrides.containsKey(group.mediaTrackGroup)) {
                audioChosenForSession = true
                return
            }
        }
        val candidate = SpokenTrackChoice.pick(spokenCandidates, prefAudio) ?: return
        audioChosenForSession = true
        val generation = sessions.generation
        // Applied on a later main-thread turn. It is dropped if the session changed, and it looks
        // up the group again by index from the tracks current at that time.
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

    private var currentUrl: String? = null


    private var readyThisSession = false
    private var videoDiagSource: String? = null
    private var videoDiagDecoder: String? = null
    private var heldBitmap: Bitmap? = null

    /** Records the initialized video decoder and reports it to Flutter. */
    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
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
        if (!fresh(eventTime)) return
        // A source the contrast pipeline cannot take reopens on the direct path.
        val contrastReason = contrastDirectReason(format)
        aiHdrOrDrm = contrastReason != null
        aiSourceKnown = true
        // When the direct-path reopen is accepted, this format is not reported and the cadence and
        // output-size state are left as they were.
        if (contrastReason != null && requestContrastDirectFallback(contrastReason)) return
        resetVideoCadence()
        // Output-size reports are tied to this session.
        outputSizeSession.set(currentUrl?.let {
            OutputSizeSession(sessions.generation, it, player, contrastPipelineInstalled)
        })
        // The Dolby Vision MIME type is checked first, so it wins over any PQ or HLG transfer in
        // colorInfo.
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
        // contentFps is replaced only by a positive rate, so an unknown rate keeps the previous
        // value.
        format.frameRate.takeIf { it > 0f }?.let {
            contentFps = it
            applyFrameRate(it)
        }
    }

    /** Reports the output size measured by the renderer. */
    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        if (!fresh(eventTime)) return
        emitMeasuredOutputSize(
                MeasuredVideoSize(videoSize.width.positive(), videoSize.height.positive()),
                "renderer_callback"
            )
        }

    /**
     * Snapshot of the session an output-size report belongs to.
     */
    class OutputSizeSession(
        val generation: Int,
        val url: String,
        val owner: ExoPlayer,
        val glPipeline: Boolean,
    )

        companion object {
            /**
             * Each probe runs once per process. A missing class or a constructor that throws
             * yields false.
             */
            private val ffmpegAac by lazy {
                runCatching {
                    Class.forName(FFMPEG_AUDIO_DECODER_CLASS).getConstructor().newInstance()
                    true
                }.getOrDefault(false)
            }
            private val ffmpegMp2 by lazy {
                runCatching {
                    Class.forName(FFMPEG_MP2_DECODER_CLASS).getConstructor().newInstance()
                    true
                }.getOrDefault(false)
            }
            /**
             * Requires the native library and at least one of the AAC or MP2 decoder classes.
             */
            internal val ffmpegReady by lazy {
                FfmpegLibrary.isAvailable() && (ffmpegAac || ffmpegMp2)
            }
            /**
             * True only if the video decoder class constructs and the native library reports
             * itself available.
             */
            val ffmpegVideoReady by lazy {
                runCatching {
                    Class.forName(FFMPEG_VIDEO_DECODER_CLASS).getConstructor().newInstance()
                    FfmpegLibrary.isAvailable()
                }.getOrDefault(false)
            }

        /** Shared audio ownership between player views. */
        val owners = ExclusiveAudio(
            onOverlapError = { owner, already ->
                Log.e("AudioOwner", "ecouteurs : $owner a deja $already - triple lecture (regle unique d'audio)")
            },
            onTransitionError = { seamGeneration ->
                Log.e("AudioOwner", "transfert $seamGeneration clos sans successeur")
            },
        )
        }
}
