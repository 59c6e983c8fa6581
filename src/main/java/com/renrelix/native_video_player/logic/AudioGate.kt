package com.renrelix.native_video_player.logic

/**
 * Sequencing state over [AudioHandoff]: tracks whether the next player is
 * WAITING to be opened after the previous one stopped.
 *
 * The predicate [immediate] is injected; every method carries the caller's
 * `tracksAlive` count, which is passed on to [AudioHandoff].
 */
class AudioGate(private val immediate: () -> Boolean) {

    /** Result of one evaluation step. */
    data class Tick(val prepare: Boolean, val line: String?)

    /**
     * Set true only by onStopped when nothing opened.
     */
    var waiting: Boolean = false
        private set

    fun cancel() { waiting = false }

    /**
     * Previous player stopped → open the next now if [AudioHandoff]
     * allows it, otherwise start waiting.
     */
    fun onStopped(tracksAlive: Int): Tick {
        val d = AudioHandoff.mayOpenNext(tracksAlive, immediate())
        waiting = !d.openNow // not opened → wait
        return Tick(d.openNow, d.line)
    }

    /** The wait deadline passed while still waiting → open anyway. */
    fun onTimeout(tracksAlive: Int): Tick {
        if (!waiting) return Tick(false, null) // not waiting: nothing to do
        // Cleared first, so a repeated timeout or tracks-alive call cannot open the next player
        // twice.
        waiting = false
        val d = AudioHandoff.onWaitTimeout(tracksAlive)
        // Prepare is true whatever the decision says; the deadline forces the open.
        return Tick(true, d.line)
    }

    /**
     * Tracks are alive again → if still waiting, ask
     * [AudioHandoff.afterRelease] whether the next may open now.
     */
    fun onTracksAlive(tracksAlive: Int): Tick {
        if (!waiting) return Tick(false, null)
        val d = AudioHandoff.afterRelease(tracksAlive)
        // Not allowed yet: stay waiting, so a later tracks-alive call or the timeout can still
        // open the next player.
        if (!d.openNow) return Tick(false, null)
        waiting = false
        return Tick(true, d.line)
    }
}
