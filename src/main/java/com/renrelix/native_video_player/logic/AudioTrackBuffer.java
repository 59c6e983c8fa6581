package com.renrelix.native_video_player.logic;

/** Sizes the audio track buffer above its minimum size. */
public final class AudioTrackBuffer {

    /** Most bytes added above the minimum buffer size. */
    private static final int EXTRA_CAP_BYTES = 256 * 1024;

    public static final AudioTrackBuffer INSTANCE = new AudioTrackBuffer();

    private AudioTrackBuffer() {
    }

    public final int sized(int minBytes, int frameBytes) {
        if (minBytes <= 0) {
            return 0;
        }
        // A frame size of zero or less is treated as 1, which leaves the size unaligned.
        int frame = frameBytes > 0 ? frameBytes : 1;
        long minimum = minBytes;
        // The minimum is doubled, but at most 256 KiB is added. For example, 4000 gives 8000, and
        // 1 MiB gives 1 MiB plus 256 KiB.
        long target = Math.min(2 * minimum, minimum + EXTRA_CAP_BYTES);
        if (target < minimum) {
            target = minimum;   // never below the minimum
        }
        // The size is rounded down to a whole frame. If that drops below the minimum, the minimum
        // is returned unaligned.
        long aligned = target - target % frame;
        return aligned < minimum ? minBytes : (int) aligned;
    }
}
