/*
 * Builds ExoPlayer video renderers: an optional FFmpeg video renderer first, then a
 * HybridHdrVideoRenderer given the hybrid HDR scope, device string and report callback. Whether
 * the panel supports HDR is decided once at construction. When it does not, getCodecAdapterFactory
 * wraps the default factory in a ToneMapCodecFactory, whose adapter creation asks the decoder for
 * SDR output on HDR content. ExoPlayer tries renderers in list order, so the FFmpeg renderer, when
 * installed, is offered a track before the MediaCodec one.
 */
package com.renrelix.native_video_player;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.renrelix.native_video_player.logic.HdrToneMap;
import com.renrelix.native_video_player.logic.HybridHdrScope;

import java.io.IOException;
import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

@UnstableApi
class TvVideoRenderersFactory extends DefaultRenderersFactory {

    private final HybridHdrScope hybridScope;

    private final String hybridDevice;

    private final Function1 hybridReport;

    private final Context appContext;

    private final boolean installFfmpegVideo;

    /**
     * Computed once in the constructor, so every adapter factory this instance returns reflects
     * the panel state at that moment.
     */
    private final boolean toneMapHdrToSdr;

    public TvVideoRenderersFactory(
            Context context,
            boolean installFfmpegVideo,
            HybridHdrScope hybridScope,
            String hybridDevice,
            Function1 hybridReport) {
        super(context);
        this.appContext = context;
        this.installFfmpegVideo = installFfmpegVideo;
        this.hybridScope = hybridScope;
        this.hybridDevice = hybridDevice;
        this.hybridReport = hybridReport;
        // A panel reporting no HDR type gets SDR requested from the decoder;
        // capable panels get no transfer key and keep native HDR.
        this.toneMapHdrToSdr = !PanelHdrSupport.panelSupportsHdr(
                context);
    }

    /** Requests SDR output from the decoder for HDR content, then creates the adapter. */
    public static final MediaCodecAdapter createToneMappedAdapter(
            MediaCodecAdapter.Factory delegate,
            MediaCodecAdapter.Configuration configuration)
            throws IOException {
        // The format's colorInfo may be null, in which case the content counts as not HDR.
        Format format = configuration.format;
        // The decision is delegated to HdrToneMap.requestSdr with the HDR flag, the device API
        // level and true. Only when it returns true is the SDR transfer request key set on the
        // MediaFormat before the adapter is created.
        if (HdrToneMap.INSTANCE.requestSdr(
                format.colorInfo != null && ColorInfo.isTransferHdr(format.colorInfo),
                Build.VERSION.SDK_INT, true)) {
            configuration.mediaFormat.setInteger(MediaFormat.KEY_COLOR_TRANSFER_REQUEST,
                    MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        }
        return delegate.createAdapter(configuration);
    }

    @Override
    public void buildVideoRenderers(
            Context context,
            @ExtensionRendererMode int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback,
            Handler eventHandler,
            VideoRendererEventListener eventListener,
            long allowedVideoJoiningTimeMs,
            ArrayList<Renderer> out) {
        if (installFfmpegVideo) {
            // Added before the MediaCodec-based renderer so that it takes precedence when
            // installed.
            out.add(new ExperimentalFfmpegVideoRenderer(
                    allowedVideoJoiningTimeMs, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
        }
        // Receives this factory's getCodecAdapterFactory result, so HDR-to-SDR wrapping applies to
        // this renderer as well.
        out.add(new HybridHdrVideoRenderer(
                context, getCodecAdapterFactory(),
                mediaCodecSelector, allowedVideoJoiningTimeMs,
                enableDecoderFallback, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
                hybridScope, hybridDevice, hybridReport));
    }

    @Override
    public MediaCodecAdapter.Factory getCodecAdapterFactory() {
        MediaCodecAdapter.Factory delegate = super.getCodecAdapterFactory();
        // On HDR-capable panels the default factory is returned as is, so no transfer key is ever
        // requested.
        if (!toneMapHdrToSdr) return delegate;
        return new ToneMapCodecFactory(delegate);
    }
}
