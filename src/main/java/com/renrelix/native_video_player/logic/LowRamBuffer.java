package com.renrelix.native_video_player.logic;

/** A small buffer target for devices low on memory. */
public final class LowRamBuffer {

    private static final long ONE_GIB = 1_073_741_824L;

    public static final int TIGHT_TARGET_BYTES = 32 * 1024 * 1024;

    public static final LowRamBuffer INSTANCE = new LowRamBuffer();

    private LowRamBuffer() {
    }

    /** Tight when the system declares low RAM or the known memory is at most 1 GiB. */
    public final boolean isTight(long physicalMemoryBytes, boolean declaredLowRam) {
        // Zero or negative memory means unknown and is never tight on its own. Exactly 1 GiB still
        // counts as tight.
        return declaredLowRam || 1 <= physicalMemoryBytes && physicalMemoryBytes < ONE_GIB + 1;
    }

    public final Integer targetBytes(long physicalMemoryBytes, boolean declaredLowRam) {
        // Returns null rather than a default when memory is not tight.
        return isTight(physicalMemoryBytes, declaredLowRam) ? TIGHT_TARGET_BYTES : null;
    }
}
