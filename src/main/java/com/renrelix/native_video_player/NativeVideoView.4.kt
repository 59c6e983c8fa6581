package com.renrelix.native_video_player

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaFormat
import android.os.Handler
import android.os.SystemClock
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.AudioFocusPolicy
import com.renrelix.native_video_player.logic.AudioGate
import com.renrelix.native_video_player.logic.AudioHandoff
import com.renrelix.native_video_player.logic.FrameCopyGate
import com.renrelix.native_video_player.logic.GlSurfaceGate
import com.renrelix.native_video_player.logic.LowRamBuffer
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import com.renrelix.native_video_player.logic.PlaybackSession
import com.renrelix.native_video_player.logic.PlayerCensus
import com.renrelix.native_video_player.logic.ReconnectGate
import com.renrelix.native_video_player.logic.VideoCandidate
import com.renrelix.native_video_player.logic.VideoOutputMeasurement
import com.renrelix.native_video_player.logic.VideoTrackChoice
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.roundToInt

@UnstableApi
class NativeVideoView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    creationParams: Map<String, Any?>?,
) : PlatformView, MethodChannel.MethodCallHandler,
    AnalyticsListener {
  private val appContext: Context
  private val surfaceView: SurfaceView
  private val holdView: ImageView
  private val handler: Handler
  private val reconnect: ReconnectGate
  private val frameCopies: FrameCopyGate
  private val frameCopyHandler: Handler
  private var lastCopyAt: Long = 0L
  private val audioGate: AudioGate
  private val sessions: PlaybackSession
  private val renderedFrames: AtomicInteger
  private lateinit var player: ExoPlayer
  private var currentUrl: String? = null

  private var openDeferred: Boolean = false
  private var deferredToken: Int = 0
  private var deferredStartMs: Long? = null
  private var clearVoiceEnabled: Boolean = false
  // Langue audio préférée, reçue de l'appelant.
  private var prefAudio: String? = null
  private var owedDecoderReleases: Int = 0
  private var audioDecodersHere: Int = 0
  private var audioTracksHere: Int = 0
  private var owedTrackReleases: Int = 0
  private var videoDiagSource: String? = null
  private var videoDiagDecoder: String? = null
  private var videoDiagLast: String? = null
  private var videoChosenForSession: Boolean = false
  private var castSuspended: Boolean = false
  private var bindingGl: Boolean = false
  private var glZeroSinceMs: Long = 0L

  @Volatile
  private var contrastPipelineInstalled: Boolean = false

  @Volatile
  private var lastFrameAtMs: Long = 0L

  private var suspended: Boolean = false
  private var pausedByFocus: Boolean = false
  private var disposeStarted: Boolean = false
  private var released: Boolean = false
  private var waitToken: Int = 0
  private var sessionOpenedAt: Long = 0L
  private var bitrateEstimate: Long = 0L
  private var bytesLoaded: Long = 0L

  class OutputSizeSession(
      val generation: Int,
      val url: String,
      val owner: ExoPlayer,
      val glPipeline: Boolean,
  )

  private val outputSizeSession: AtomicReference<OutputSizeSession?>

  private val postedOutputSize: AtomicReference<ObservedOutputSize?>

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
    val now = SystemClock.elapsedRealtime()
    if (!GlSurfaceGate.countsAsVisibleFrame(
            contrastPipelineInstalled,
            format.sampleMimeType,
            format.width,
            format.height,
        )
    ) {
      // glZeroSinceMs marks the start of the current run of invisible frames, and 0 means no run
      // is in progress; a visible frame resets it below.
      if (glZeroSinceMs == 0L) {
        glZeroSinceMs = now
      }
      val anyFrameRendered = renderedFrames.get() > 0
      if (GlSurfaceGate.abandonZeroOutput(now - glZeroSinceMs, anyFrameRendered)) {
        // The fallback is posted and runs only if the view was neither released nor started
        // disposing by the time the handler gets to it.
        handler.post {
          if (!released && !disposeStarted) {
            requestContrastDirectFallback("no_frames")
          }
        }
      }
      return
    }
    glZeroSinceMs = 0L
    renderedFrames.incrementAndGet()
    lastFrameAtMs = now
    observeGlOutputSize(format)
  }

  /** Vrai si l'événement date de la session ouverte en cours. */
  private fun fresh(time: AnalyticsListener.EventTime): Boolean =
      !released &&
          time.realtimeMs >= sessionOpenedAt &&
          sessionOpenedAt > 0L

  private fun hideHeldFrame() {
    holdView.visibility = View.GONE
    holdView.setImageDrawable(null)
  }

  private fun isFfmpegRendererError(e: PlaybackException): Boolean {
    // Errors other than ExoPlaybackException give false; the renderer name is matched without
    // regard to case.
    val exoError = e as? ExoPlaybackException ?: return false
    return exoError.type == ExoPlaybackException.TYPE_RENDERER &&
        exoError.rendererName?.contains("Ffmpeg", ignoreCase = true) == true
  }

  private fun lowRamTargetBufferBytes(): Int? =
      try {
        // If the service is missing, totalMem stays 0 and the device is not treated as low-RAM;
        // any failure makes this return null.
        val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val info = ActivityManager.MemoryInfo()
        manager?.getMemoryInfo(info)
        LowRamBuffer.targetBytes(info.totalMem, manager?.isLowRamDevice == true)
      } catch (_: Throwable) {
        null
      }

  private fun maybeCopyFrame(force: Boolean = false) {
    if (!canCopyCurrentFrame() ||
        frameCopies.inFlight) return
    val now = SystemClock.elapsedRealtime()
    // Outside of forced copies, at most one copy is taken every four seconds.
    if (!force && now - lastCopyAt < 4_000L) return
    val width = surfaceView.width
    val height = surfaceView.height
    // Surfaces smaller than 16 pixels on either side are not copied.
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
    val copyWidth = (width / scale).roundToInt().coerceAtLeast(1)
    val copyHeight = (height / scale).roundToInt().coerceAtLeast(1)
    // RGB_565 uses two bytes per pixel, half of ARGB_8888.
    val bitmap = Bitmap.createBitmap(copyWidth, copyHeight, Bitmap.Config.RGB_565)
    val ticket =
        frameCopies.begin(
            sessions.generation,
            currentUrl,
        ) ?: run {
          // The gate refused a ticket, so the bitmap is freed at once.
          bitmap.recycle()
          return
        }
    // The throttle only restarts once a ticket has been granted.
    lastCopyAt = now
    try {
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
            // A copy is kept only if the gate keeps it, the copy succeeded and the frame is not
            // blank; otherwise the bitmap is recycled.
            if (completion == FrameCopyGate.Completion.KEEP &&
                copyResult == PixelCopy.SUCCESS &&
                !copyLooksBlank(bitmap)
            ) {
              stashFrame(bitmap)
            } else if (!bitmap.isRecycled) {
              bitmap.recycle()
            }
            // REFRESH_CURRENT clears the four-second throttle and queues a forced copy on the
            // handler, so the frame is copied again right away.
            if (completion == FrameCopyGate.Completion.REFRESH_CURRENT) {
              lastCopyAt = 0L
              handler.post { maybeCopyFrame(force = true) }
            }
          },
          frameCopyHandler,
      )
    } catch (_: RuntimeException) {
      // No callback will run for this ticket, so it is finished here with false, and the bitmap is
      // recycled unless that already happened.
      frameCopies.finish(
          ticket,
          sessions.generation,
          currentUrl,
          false,
      )
      if (!bitmap.isRecycled) bitmap.recycle()
    }
  }

  @Suppress("DEPRECATION")
  private fun movieAudioAttributes(): AudioAttributes =
      androidx.media3.common.AudioAttributes
          .Builder()
          .setUsage(C.USAGE_MEDIA)
          // Voix claire : contenu de type parole plutôt que film.
          .setContentType(
              if (clearVoiceEnabled) C.AUDIO_CONTENT_TYPE_SPEECH
              else C.AUDIO_CONTENT_TYPE_MOVIE,
          ).build()

  private fun noteDecoderClosed() {
    // Les fermetures dues sont soldées d'abord, sans toucher au recensement.
    if (owedDecoderReleases > 0) {
      owedDecoderReleases--
      return
    }
    // This guard stops the count from going below zero and stops the census from getting a close
    // with no matching open.
    if (audioDecodersHere <= 0) return
    audioDecodersHere--
    PlayerCensus.audioDecoderClosed()
  }

  private fun noteTrackClosed() {
    if (owedTrackReleases > 0) {
      owedTrackReleases--
      return
    }
    if (audioTracksHere <= 0) return
    audioTracksHere--
    PlayerCensus.audioTrackClosed()
    // If disposal is waiting and this was the last audio track open here, finishDispose is posted
    // and runs only if disposal is still pending then.
    if (disposeStarted &&
        audioTracksHere == 0 &&
        !released
    ) {
      // Dernière piste fermée : la libération en attente peut se terminer.
      handler.post {
        if (!released && disposeStarted) {
          finishDispose()
        }
      }
    }
  }

  /** Alerte dès que plus d'un décodeur audio est ouvert ici. */
  private fun noteDecoderOpened() {
    audioDecodersHere++
    PlayerCensus.audioDecoderOpened()
    // More than one decoder open at once is reported as a diagnostic line but is not refused.
    if (audioDecodersHere > 1) {
      emit("audioDiag", "Décodeur audio : un de plus sans rendu du précédent.")
    }
  }

  private fun noteTrackOpened() {
    audioTracksHere++
    PlayerCensus.audioTrackOpened()
    if (audioTracksHere > 1) {
      emit("audioDiag", "AudioTrack : une piste de plus sans rendu de la précédente.")
    }
  }

  private fun noteVideoDiag() {
    val url = videoDiagSource ?: return
    val dec = videoDiagDecoder ?: return
    val line = "Vidéo : $url. Décodeur $dec."
    // The same line is emitted only once in a row, and nothing is emitted until both the source
    // and the decoder are known.
    if (line != videoDiagLast) {
      videoDiagLast = line
      emit("videoDiag", line)
    }
  }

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
      handler.post {
        // By the time this runs, the session, player, generation or URL may have moved on; a size
        // measured for an older one is dropped instead of emitted.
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
    }
  }

  private fun onAudioFocusChange(focusChange: Int) {
    if (released) return
    val decision = AudioFocusPolicy.decide(focusChange, pausedByFocus, player.isPlaying)
    pausedByFocus = decision.pausedByFocus
    emit("audioDiag", decision.line)
    when (decision.action) {
      AudioFocusPolicy.Action.PAUSE ->
          try {
            player.pause()
          } catch (_: RuntimeException) {
          }
      AudioFocusPolicy.Action.RESUME ->
          try {
            // This returns from onAudioFocusChange without playing when reopening is refused.
            if (refuseReopen()) return
            // The volume is restored only while the reconnect logic is not holding audio muted.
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
    if (candidates.isEmpty()) return
    val chosen =
        VideoTrackChoice.pick(
            candidates,
            VideoTrackChoice.bandwidthForChoice(bitrateEstimate, bytesLoaded),
            screenHeightPx(),
        )
    val nonAdaptive = candidates.count { !it.adaptive }
    // With no pick, the search stops once the player is ready or when fewer than two non-adaptive
    // candidates exist; until then it runs again on the next track change.
    if (chosen == null) {
      // Aucun candidat retenu : on cesse de chercher une fois prêt ou sans vrai choix.
      if (player.playbackState == Player.STATE_READY || nonAdaptive < 2) {
        videoChosenForSession = true
      }
      return
    }
    // The session is marked as chosen before the post, so later track changes do not queue a
    // second override.
    videoChosenForSession = true
    val session = sessions.generation
    // Appliqué plus tard, seulement si la session n'a pas changé.
    handler.post {
      if (released ||
          session != sessions.generation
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
      // The tracks may have changed since the choice was made, so the group is checked again: it
      // must be a non-adaptive video group whose chosen track is still in range and supported.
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
  private fun onGlobalTracks(epoch: Int) {
    if (released ||
        disposeStarted ||
        !openDeferred
    ) return
    val tick = audioGate.onTracksAlive(epoch)
    if (!tick.prepare) return
    waitToken++
    tick.line?.let { emit("audioDiag", it) }
    // The token and start position are read before openDeferred is cleared, and the session is
    // prepared only if the generation still equals that token.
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
    // While bindingGl is set, no new binding is queued, which avoids scheduling one from inside
    // another.
    if (!released && !disposeStarted && !bindingGl && ::player.isInitialized) {
      handler.post { bindGlIfNeeded() }
    }
  }

  companion object {

    private fun onAudioInputFormatKnown(
        channelCount: Int,
    ): Int {
      // Any negative count, Format.NO_VALUE included, becomes 0.
      if (channelCount != Format.NO_VALUE && channelCount >= 0) return channelCount
      return 0
    }

    private fun applyPreferredTracks(view: NativeVideoView, call: MethodCall) {
      // prefAudio is overwritten on every call, so a call without preferredAudio clears it to null
      // even when the track parameters are left alone.
      view.prefAudio = call.argument<String>("preferredAudio")
      val text = call.argument<String>("preferredText")
      // When neither preference is given, the track selection parameters are left unchanged.
      if (view.prefAudio == null && text == null) return
      view.player.trackSelectionParameters =
          view.player.trackSelectionParameters.buildUpon().also {
            if (view.prefAudio != null) it.setPreferredAudioLanguage(view.prefAudio)
            if (text != null) it.setPreferredTextLanguage(text)
          }.build()
    }
  }
}
