package com.renrelix.native_video_player.logic;

/** Counts playback sessions, so a value from an older session can be recognized as stale. */
public final class PlaybackSession {

    private int generation;

    public final int open() {
        generation++;
        return generation;
    }

    public final boolean isCurrent(int generation) {
        // Zero or negative values never match, so a value taken before the first open() is always
        // stale.
        return generation > 0 && generation == this.generation;
    }

    public final int getGeneration() {
        return this.generation;
    }
}
