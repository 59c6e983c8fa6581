package com.renrelix.native_video_player;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.util.UnstableApi;

import com.renrelix.native_video_player.logic.ClearVoiceGain;

import java.nio.ByteBuffer;

import kotlin.ranges.RangesKt;

@UnstableApi
public final class ClearVoiceProcessor extends BaseAudioProcessor {

    /**
     * Read in onConfigure and again for every buffer in queueInput, so turning it off makes the
     * next buffer pass through even before a reconfigure.
     */
    private volatile boolean enabled = false;
    // Smoothed gain to avoid pumping/zipper noise between buffers.
    private float gain = 1f;

    public void setEnabled(boolean e) { this.enabled = e; }
    public boolean getEnabled() { return enabled; }

    @Override
    public AudioFormat onConfigure(AudioFormat inputAudioFormat) {
        // NOT_SET marks the processor inactive and the sink skips it, so enabling later only takes
        // effect after the next configure.
        if (!enabled) return AudioFormat.NOT_SET;
        // Only act on 16-bit PCM; pass anything else through untouched.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            return AudioFormat.NOT_SET;
        }
        return inputAudioFormat;
    }

    @Override
    public void onFlush() {
        // A flush (for example a seek) restarts at unity gain instead of continuing from the
        // previous position's level.
        gain = 1f;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        // Empty input produces no output buffer.
        if (remaining <= 0) return;
        ByteBuffer out = replaceOutputBuffer(remaining);
        if (!enabled || inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            out.put(inputBuffer);
            out.flip();
            // Reset so that re-enabling starts gliding from unity rather than from a stale gain.
            gain = 1f;
            return;
        }

        // Pass 1: find the peak sample (±32768 ref) over this buffer.
        ByteBuffer probe = inputBuffer.duplicate().order(inputBuffer.order());
        int peak = 0;
        while (probe.remaining() >= 2) {
            int s = probe.getShort();
            // -(-32768) is 32768, which fits in an int, so norm can reach exactly 1.0.
            if (s < 0) s = -s;
            if (s > peak) peak = s;
        }
        // Example: a peak of 16384 gives norm 0.5.
        float norm = peak / 32768f;
        // Per-buffer target, smoothed so the gain glides over time instead of
        // snapping every buffer.
        float target = ClearVoiceGain.INSTANCE.target(norm);
        gain = ClearVoiceGain.INSTANCE.smooth(gain, target);

        // Pass 2: apply the smoothed gain with a hard clip guard.
        while (inputBuffer.remaining() >= 2) {
            int s = inputBuffer.getShort();
            // The cast truncates toward zero. A gain above 1 can leave the 16-bit range, for
            // example 30000 * 1.5 = 45000.
            int v = (int) (s * gain);
            out.putShort((short) RangesKt.coerceIn(v, Short.MIN_VALUE, Short.MAX_VALUE));
        }
        // Any trailing odd byte not multiple of 2: copy through.
        if (inputBuffer.hasRemaining()) out.put(inputBuffer);
        out.flip();
    }
}
