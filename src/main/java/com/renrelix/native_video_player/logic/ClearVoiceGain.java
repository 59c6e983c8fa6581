package com.renrelix.native_video_player.logic;

import kotlin.ranges.RangesKt;

/** Gain curve for Clear Voice: compresses levels above a threshold. */
public final class ClearVoiceGain {

    /** Level above which the gain is reduced. */
    public static final float THRESHOLD = 0.4F;

    /** Compression ratio above the threshold. */
    public static final float RATIO = 3.0F;

    public static final float MIN_GAIN = 0.45F;

    public static final ClearVoiceGain INSTANCE = new ClearVoiceGain();

    private ClearVoiceGain() {
    }

    public final float target(float followed) {
        if (followed <= THRESHOLD || followed <= 0.0F) {
            return 1.0F;
        }
        float over = (followed - THRESHOLD) / RATIO;
        // Example: a level of 1.0 gives over = 0.2 and g = 0.6 / 1.0 = 0.6. Higher levels give
        // smaller gains.
        float g = (THRESHOLD + over) / followed;
        return RangesKt.coerceIn(g, MIN_GAIN, 1.0F);
    }

    /** Moves toward the target gain, falling quickly and recovering slowly. */
    public final float smooth(float previous, float target) {
        // Each call closes 35% of the gap when falling and 5% when recovering, so loud peaks are
        // caught fast.
        float rate = target < previous ? 0.35F : 0.05F;
        float next = previous + (target - previous) * rate;
        return RangesKt.coerceIn(next, MIN_GAIN, 1.0F);
    }
}
