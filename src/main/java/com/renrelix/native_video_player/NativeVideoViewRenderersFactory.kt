/*
 * Supplies the player's renderers through TvVideoRenderersFactory and changes only the audio side.
 * buildAudioRenderers keeps the parent's renderers and appends an FFmpeg renderer that uses the
 * same sink it was given. buildAudioSink builds that sink from the view's application context and
 * processor chain. The sink's AudioTrack buffer size comes from the companion function, which
 * starts from Media3's default size and lets AudioTrackBuffer adjust it.
 */
package com.renrelix.native_video_player

import android.content.Context
import android.os.Handler
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.renrelix.native_video_player.logic.AudioTrackBuffer
import com.renrelix.native_video_player.logic.HybridHdrScope

/**
 * Renderers factory of the configured player: adds the FFmpeg audio
 * renderer when its library is ready and builds the audio sink with the
 * view's processor chain and AudioTrack buffers sized by [AudioTrackBuffer].
 */
internal class NativeVideoViewRenderersFactory(
    private val view: NativeVideoView,
    context: Context,
    enableDecoderExtensions: Boolean,
    scope: HybridHdrScope,
    device: String,
    report: (String) -> Unit,
) : TvVideoRenderersFactory(context, enableDecoderExtensions, scope, device, report) {

    public override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // super fills out first, so every renderer the parent adds stays ahead of the FFmpeg one.
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
        // FFmpeg comes last, and only when its library is ready.
        if (NativeVideoView.ffmpegReady) {
            // It gets the same eventHandler, eventListener and audioSink as the parent's
            // renderers, so its events and output go the same way.
            out.add(FfmpegAudioRenderer(eventHandler, eventListener, audioSink))
        }
    }

    /**
     * enableFloatOutput and enableAudioTrackPlaybackParams are never read here; the sink below
     * always has both turned off.
     */
    public override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        // Media3's default sizing, kept as the starting value that AudioTrackBuffer then adjusts.
        val minimum = DefaultAudioSink.AudioTrackBufferSizeProvider.DEFAULT
        // Forwards every argument unchanged to sizeAudioBuffer, so the sizing logic lives in the
        // companion.
        val bufferSizeProvider = DefaultAudioSink.AudioTrackBufferSizeProvider { minBufferSizeInBytes, encoding, outputMode, pcmFrameSize, sampleRate, bitrate, maxAudioTrackPlaybackSpeed ->
            sizeAudioBuffer(minimum, minBufferSizeInBytes, encoding, outputMode, pcmFrameSize, sampleRate, bitrate, maxAudioTrackPlaybackSpeed)
        }
        return DefaultAudioSink.Builder(view.appContext)
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(false)
            .setAudioProcessorChain(view.audioChain)
            .setAudioTrackBufferSizeProvider(bufferSizeProvider)
            .build()
    }

    companion object {
        /** The AudioTrack buffer size: [minimum]'s size, adjusted by AudioTrackBuffer.sized. */
        @JvmStatic
        fun sizeAudioBuffer(
            minimum: DefaultAudioSink.AudioTrackBufferSizeProvider,
            minBufferSizeInBytes: Int, encoding: Int, outputMode: Int, pcmFrameSize: Int,
            sampleRate: Int, bitrate: Int, maxAudioTrackPlaybackSpeed: Double,
        ): Int =
            AudioTrackBuffer.INSTANCE.sized(
                minimum.getBufferSizeInBytes(
                    minBufferSizeInBytes, encoding, outputMode, pcmFrameSize, sampleRate, bitrate, maxAudioTrackPlaybackSpeed
                ),
                pcmFrameSize,
            )
    }
}
