/*
 * Maps one value according to a selector fixed at construction. Selector 0 formats a byte as hex,
 * 1 to 4 hand the value to audio description helpers, and any other selector returns a random
 * integer.
 */
package com.renrelix.native_video_player.ai;

import com.renrelix.native_video_player.logic.AudioDiagnosis;
import com.renrelix.native_video_player.logic.AudioRouteState;
import com.renrelix.native_video_player.logic.AudioStages;

import kotlin.jvm.functions.Function1;
import kotlin.random.Random;

/** One-argument mappers, chosen by the selector. */
public final class ValueMapper implements Function1 {
    public final int selector;

    public ValueMapper(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.selector) {
            case 0:
                // Masking with 0xff turns a signed byte into 0..255, so -1 formats as "ff" and 10
                // as "0a".
                return String.format("%02x", ((Byte) obj) & 0xff);
            case 1:
                return AudioDiagnosis.describeReading((AudioStages.Reading) obj);
            case 2:
                return AudioDiagnosis.describeFinding((AudioDiagnosis.Finding) obj);
            case 3:
                return AudioDiagnosis.summarizeFinding((AudioDiagnosis.Finding) obj);
            case 4:
                return AudioRouteState.describeRoute((Integer) obj);
            default:
                // nextInt(2147418112) yields 0..2147418111, and adding 65536 gives
                // 65536..2147483647, so the sum never overflows. A null argument throws first.
                obj.getClass();
                return Integer.valueOf(Random.Default.nextInt(2147418112) + 65536);
        }
    }
}
