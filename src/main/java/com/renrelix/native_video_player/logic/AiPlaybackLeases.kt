/*
 * Counts open playback leases, each keyed by a fresh id, and calls onIdle on the closing thread
 * whenever a close leaves none open.
 */
package com.renrelix.native_video_player.logic

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Tracks active playback leases and calls [onIdle] when the last one is released. */
class AiPlaybackLeases(private val onIdle: () -> Unit = {}) {
    private val next = AtomicLong()
    private val owners = ConcurrentHashMap<Long, Any>()
    // Closing is idempotent: the compare-and-set lets only the first close remove the id.
    fun acquire(owner: Any): AutoCloseable {
        val id = next.incrementAndGet(); owners[id] = owner
        val open = AtomicBoolean(false)
        return AutoCloseable {
            if (open.compareAndSet(false, true)) {
                owners.remove(id)
                if (!hasActive) onIdle()
            }
        }
    }
    // Counts acquisitions so far, not open leases.
    val generation: Long get() = next.get()
    val hasActive: Boolean get() = owners.isNotEmpty()
}
