package com.renrelix.native_video_player;

import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;

/**
 * One delegate serves two interfaces. The cast made depends on which interface method is called,
 * so the delegate must implement the matching interface or ClassCastException follows.
 */
public final class ToneMapCodecFactory implements MediaCodecAdapter.Factory, DefaultAudioSink.AudioTrackBufferSizeProvider {
    public final Object delegate;
    @Override
    public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration) throws IOException { return TvVideoRenderersFactory.createToneMappedAdapter((MediaCodecAdapter.Factory) delegate, configuration); }

    public ToneMapCodecFactory(Object d) { delegate = d; }

    /**
     * Used only as a buffer size provider. All seven arguments are forwarded unchanged, in order,
     * to sizeAudioBuffer.
     */
    @Override
    public int getBufferSizeInBytes(int i1, int i2, int i3, int i4, int i5, int i6, double d) { return NativeVideoViewRenderersFactory.sizeAudioBuffer((DefaultAudioSink.AudioTrackBufferSizeProvider) delegate, i1, i2, i3, i4, i5, i6, d); }
}
