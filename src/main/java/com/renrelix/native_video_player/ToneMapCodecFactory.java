/*
 * Wraps one delegate object that serves as both the codec adapter factory and the audio track
 * buffer size provider. Adapter creation goes through
 * TvVideoRenderersFactory.createToneMappedAdapter, which may request SDR output before delegating.
 * Buffer sizing goes through NativeVideoViewRenderersFactory.sizeAudioBuffer with every argument
 * passed unchanged.
 */
package com.renrelix.native_video_player;

import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;

public final class ToneMapCodecFactory implements MediaCodecAdapter.Factory, DefaultAudioSink.AudioTrackBufferSizeProvider {
    /**
     * Cast to whichever interface a method needs at the moment of that call.
     */
    public final Object delegate;
    @Override
    public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration) throws IOException { return TvVideoRenderersFactory.createToneMappedAdapter((MediaCodecAdapter.Factory) delegate, configuration); }

    public ToneMapCodecFactory(Object delegate) { this.delegate = delegate; }

    @Override
    public int getBufferSizeInBytes(int minBufferSizeInBytes, int encoding, int outputMode, int pcmFrameSize, int sampleRate, int bitrate, double maxAudioTrackPlaybackSpeed) { return NativeVideoViewRenderersFactory.sizeAudioBuffer((DefaultAudioSink.AudioTrackBufferSizeProvider) delegate, minBufferSizeInBytes, encoding, outputMode, pcmFrameSize, sampleRate, bitrate, maxAudioTrackPlaybackSpeed); }
}
