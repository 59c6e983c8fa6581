package com.renrelix.native_video_player.logic

/**
 * Whether the app is in front, as the activity reports it, and the video views watching that.
 * A view is told background on stop or on the leave hint; the pause of entering PiP is never
 * reported here, so a PiP window keeps playing.
 */
object AppForeground {

    private class Watcher(
        val onBackground: (Boolean) -> Unit,
        val onSuspend: () -> Unit,
        val onResume: () -> Unit,
    )

    private val watchers = LinkedHashMap<Int, Watcher>()
    private var nextId = 0
    private var background = false
    private var paused = false
    // The refusal line is given once per stay in the background.
    private var refuseNoted = false

    /**
     * When set, only Flutter suspends and resumes the views (through their channel); background
     * is still reported, but the views are not suspended or reopened from here.
     */
    @Volatile
    var flutterOnly = false

    fun watch(onBackground: (Boolean) -> Unit, onSuspend: () -> Unit, onResume: () -> Unit): Int {
        val id = nextId++
        watchers[id] = Watcher(onBackground, onSuspend, onResume)
        return id
    }

    fun unwatch(id: Int) {
        watchers.remove(id)
    }

    /** Reopening a stream is allowed only while the app is in front. */
    fun allowsReopen(): Boolean = !background

    /** The line for the first refused reopen of this background stay; null afterwards. */
    fun noteRefuse(): String? {
        if (!background || refuseNoted) return null
        refuseNoted = true
        return "Arri\u00e8re-plan : r\u00e9ouverture refus\u00e9e tant que l'app n'est pas revenue."
    }

    fun onResume() {
        paused = false
        toForeground()
    }

    fun onPause() {
        paused = true
    }

    fun onStop() = toBackground()

    fun onUserLeaveHint() = toBackground()

    /** Focus back on a window that was never paused ends a leave hint that did not leave. */
    fun onWindowFocus(hasFocus: Boolean) {
        if (hasFocus && !paused) toForeground()
    }

    private fun toBackground() {
        if (background) return
        background = true
        refuseNoted = false
        for (w in watchers.values.toList()) {
            w.onBackground(true)
            if (!flutterOnly) w.onSuspend()
        }
    }

    private fun toForeground() {
        if (!background) return
        background = false
        for (w in watchers.values.toList()) {
            w.onBackground(false)
            if (!flutterOnly) w.onResume()
        }
    }
}
