/*
 * Tests the two counters that decide when the AI preflight may run. AiPreflightGate calls its
 * callback once every attached UI has shown its first frame and no playback lease is held.
 * AiPlaybackLeases calls its callback when the last open lease closes. Repeated
 * firstFrameDisplayed and close calls are counted only once.
 */
package com.renrelix.native_video_player.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AiPreflightGateTest {
    @Test
    fun readyOnceEveryUiShowedItsFrameAndNoLeaseIsHeld() {
        var ready = 0
        val gate = AiPreflightGate { ready++ }
        assertFalse(gate.canRun)
        val a = gate.attachUi()
        val b = gate.attachUi()
        // Each attachUi raises the generation by one.
        assertEquals(2L, gate.uiGeneration)
        a.firstFrameDisplayed()
        // Repeating the call has no extra effect.
        a.firstFrameDisplayed()
        assertEquals(0, ready)
        // A lease taken before the last UI shows keeps the gate closed.
        val lease = gate.acquirePlayback(Any())
        b.firstFrameDisplayed()
        assertEquals(0, ready)
        assertFalse(gate.canRun)
        lease.close()
        // The second close has no effect, so the callback fires only once.
        lease.close()
        assertEquals(1, ready)
        assertTrue(gate.canRun)
        // Invoking the deferred action calls the callback again while the gate is open.
        DeferredAction(gate, 0).invoke()
        assertEquals(2, ready)
    }

    @Test
    fun closingAWaitingUiUnblocksButAShownOneDoesNot() {
        var ready = 0
        val gate = AiPreflightGate { ready++ }
        val shown = gate.attachUi().apply { firstFrameDisplayed() }
        val waiting = gate.attachUi()
        // The first UI showed its frame while it was the only one attached, so the gate fired
        // then.
        assertEquals(1, ready)
        assertFalse(gate.canRun)
        // Closing a UI that never showed a frame stops the gate waiting for it.
        waiting.close()
        assertEquals(2, ready)
        shown.close()
        waiting.firstFrameDisplayed()
        // A frame from a UI that has already closed does not fire the callback again.
        assertEquals(2, ready)
        assertFalse(gate.canRun)
    }

    @Test
    fun leasesGoIdleOnceWhenTheLastCloses() {
        var idle = 0
        val leases = AiPlaybackLeases { idle++ }
        val a = leases.acquire("view")
        val b = leases.acquire("view")
        a.close()
        a.close()
        // A double close of a counts once, and b still holds the leases active.
        assertEquals(0, idle)
        assertTrue(leases.hasActive)
        b.close()
        assertEquals(1, idle)
        assertFalse(leases.hasActive)
        // Each acquire raises the generation by one.
        assertEquals(2L, leases.generation)
    }
}
