/*
 * Enumerates every reason the AI picture stage can be skipped for an item. The reasons cover
 * setup, hardware, memory, benchmark, runtime and source conditions.
 */
package com.renrelix.native_video_player.logic;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Why the AI picture stage is bypassed for the current item. */
public enum AiBypassReason {
    NOT_CONFIGURED,
    GPU_UNSUPPORTED,
    GEOMETRY_INVALID,
    OUTPUT_TOO_LARGE,
    MEMORY_UNKNOWN,
    MEMORY_LOW,
    HDR_OR_DRM,
    BENCHMARK_MISSING,
    BENCHMARK_OTHER_MODEL,
    BENCHMARK_OTHER_DRIVER,
    BENCHMARK_OTHER_SIZE,
    BENCHMARK_INCOMPLETE,
    NUMERICAL_CHECK_FAILED,
    TOO_SLOW,
    INFERENCE_FAILED,
    FRAME_DEADLINE,
    MARGIN_LOST,
    PLAYBACK_STARTED,
    FLOAT_TEXTURE_UNSUPPORTED,
    SHADER_PRECISION_UNSUPPORTED,
    MODEL_INTEGRITY,
    GL_FAILURE,
    GEOMETRY_CHANGED,
    UPSCALE_NOT_USEFUL,
    NATIVE_4K,
    SOURCE_UNKNOWN,
    CADENCE_CHANGED;

    /**
     * Built once from values(), so getEntries returns the constants in declaration order.
     * Inserting a constant mid-list shifts every later ordinal.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
