/*
 * Combines UI readiness with playback leases: each attached UI carries a first-frame flag, and
 * onReady fires on any event that could make canRun true. Those events are a UI's first frame,
 * closing a UI that had not shown one, or the last lease closing, so onReady may fire several
 * times.
 */
package com.renrelix.native_video_player.logic

import java.util.concurrent.atomic.AtomicLong

/** Signals [onReady] once every attached UI has displayed its first frame and no playback is active. */
class AiPreflightGate(private val onReady: () -> Unit) {
    private val uiEpoch = AtomicLong()
    /**
     * Registration to whether it has displayed a frame, guarded by locking on the map itself.
     */
    private val interfaces = LinkedHashMap<UiRegistration, Boolean>()
    private val playback = AiPlaybackLeases { notifyIfReady() }
    fun attachUi(): UiRegistration = UiRegistration().also {
        synchronized(interfaces) {
            interfaces[it] = false
            uiEpoch.incrementAndGet()
        }
    }
    fun acquirePlayback(owner: Any): AutoCloseable = playback.acquire(owner)
    /**
     * Requires at least one UI, so with none attached it stays false.
     */
    val canRun: Boolean get() = synchronized(interfaces) { interfaces.isNotEmpty() && interfaces.values.all { it } } && !hasPlayback
    val hasPlayback: Boolean get() = playback.hasActive
    val uiGeneration: Long get() = uiEpoch.get()
    val playbackGeneration: Long get() = playback.generation
    private fun notifyIfReady() { if (canRun) onReady() }
    companion object {
        /**
         * JvmStatic lets Java callers reach it as a static method.
         */
        @JvmStatic fun onPlaybackIdle(gate: AiPreflightGate) = gate.notifyIfReady()
    }
    inner class UiRegistration : AutoCloseable {
        fun firstFrameDisplayed() {
            val changed = synchronized(interfaces) {
                if (interfaces[this] == false) { interfaces[this] = true; true } else false
            }
            if (changed) notifyIfReady()
        }
        override fun close() {
            // remove returns the previous flag; only removing an unready UI can unblock readiness,
            // and a second close returns null and does nothing.
            if (synchronized(interfaces) { interfaces.remove(this) } == false) notifyIfReady()
        }
    }
}
