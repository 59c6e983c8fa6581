/*
 * Checks the app-wide foreground tracker, which turns lifecycle events (pause, user leave hint,
 * stop, resume, window focus) into a single in-front or away state. Watchers receive background
 * reports, suspend and resume callbacks. The tracker is a shared object, so each test unwatches
 * its watcher, and the @After step puts it back in front with flutterOnly off.
 */
package com.renrelix.native_video_player.logic

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppForegroundTest {
    private val log = ArrayList<String>()
    /**
     * Each callback appends a tagged string to log, so the order of all three kinds of report can
     * be checked as one list. The returned id is what unwatch takes.
     */
    private fun watch() = AppForeground.watch({ log += "bg=$it" }, { log += "suspend" }, { log += "resume" })

    @After
    fun backInFront() {
        // Shared state: a test that left flutterOnly on, or the app away, would change what the
        // next test sees.
        AppForeground.flutterOnly = false
        AppForeground.onResume()
    }

    @Test
    fun stopSuspendsOnceAndResumeReopensUntilUnwatched() {
        val id = watch()
        // A pause alone (multi-window, dialog) keeps the app in front.
        AppForeground.onPause()
        assertTrue(AppForeground.allowsReopen())
        AppForeground.onUserLeaveHint()
        AppForeground.onStop()
        // A pause is not enough; only the leave hint followed by stop counts as leaving.
        assertFalse(AppForeground.allowsReopen())
        // The first refusal after leaving returns a value and later ones return null, so a refusal
        // is reported once per absence.
        assertNotNull(AppForeground.noteRefuse())
        assertNull(AppForeground.noteRefuse())
        // Paused: window focus alone does not bring the app back.
        AppForeground.onWindowFocus(true)
        assertFalse(AppForeground.allowsReopen())
        AppForeground.onResume()
        assertTrue(AppForeground.allowsReopen())
        // Once back in front there is nothing to refuse, so this is null again.
        assertNull(AppForeground.noteRefuse())
        assertEquals(listOf("bg=true", "suspend", "bg=false", "resume"), log)
        AppForeground.unwatch(id)
        AppForeground.onStop()
        AppForeground.onResume()
        // After unwatch, the stop and resume still change state but add nothing to log, which
        // stays at the four entries checked above.
        assertEquals(4, log.size)
    }

    @Test
    fun flutterOnlyReportsWithoutSuspendingAndFocusEndsALeaveHintThatDidNotLeave() {
        val id = watch()
        AppForeground.flutterOnly = true
        AppForeground.onUserLeaveHint()
        assertFalse(AppForeground.allowsReopen())
        AppForeground.onWindowFocus(false)
        AppForeground.onWindowFocus(true)
        assertTrue(AppForeground.allowsReopen())
        // In flutterOnly mode only the bg= reports arrive; suspend and resume are never called.
        assertEquals(listOf("bg=true", "bg=false"), log)
        AppForeground.unwatch(id)
    }
}
