package com.renrelix.native_video_player.logic;

import g5.a_2;

import u3.y_2;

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
     * Entries are built once from values(). Reordering the constants changes their ordinals and
     * the order returned by getEntries.
     */
    private static final a_2 $ENTRIES = y_2.k(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
