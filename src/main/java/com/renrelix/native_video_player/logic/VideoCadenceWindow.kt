/*
 * Turns cumulative rendered and dropped frame counts into per-window deltas, keeping one baseline
 * between sample calls; a first sample, or one from a different counters object (compared by
 * identity), only sets the baseline and returns null.
 */
package com.renrelix.native_video_player.logic

class VideoCadenceWindow {
    private var baseline: Baseline? = null

    fun reset() {
        baseline = null
    }

    fun sample(
        counters: Any,
        atMs: Long,
        rendered: Long,
        dropped: Long,
        valid: Boolean,
    ): VideoCadence? {
        if (!valid || atMs < 0 || rendered < 0 || dropped < 0) {
            reset()
            return null
        }
        val previous = baseline
        val current = Baseline(counters, atMs, rendered, dropped)
        if (previous == null || previous.counters !== counters) {
            baseline = current
            return null
        }
        val elapsed = atMs - previous.atMs
        // Time not moving forward, gaps over 5000 ms or counters going backwards rebase without a
        // result.
        if (elapsed <= 0 || elapsed > MAX_WINDOW_MS ||
            rendered < previous.rendered || dropped < previous.dropped
        ) {
            baseline = current
            return null
        }
        // Keeping the old baseline lets windows grow: samples at 0, 1500 and 2500 ms yield one
        // 2500 ms window.
        if (elapsed < MIN_WINDOW_MS) return null
        baseline = current
        return VideoCadence(
            rendered - previous.rendered,
            dropped - previous.dropped,
            elapsed,
        )
    }

    data class Baseline(
        val counters: Any,
        val atMs: Long,
        val rendered: Long,
        val dropped: Long,
    )

    companion object {
        const val MIN_WINDOW_MS = 2_000L
        const val MAX_WINDOW_MS = 5_000L
    }
}
