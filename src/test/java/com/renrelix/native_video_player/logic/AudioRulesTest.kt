/*
 * Checks the small audio decision rules one by one: per-channel and session-wide AAC failure
 * routing, when the FFmpeg decoder takes AAC, audio focus reactions, the gate that delays opening
 * until old audio tracks close, the watchdog fallback test, and the global player census. AacRoute
 * and PlayerCensus keep process-wide state. Tests that change that state reset it in finally, or
 * compare counts against a baseline read first.
 */
package com.renrelix.native_video_player.logic

import android.media.AudioManager
import com.renrelix.native_video_player.logic.AudioFocusPolicy.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioRulesTest {
    @Test
    fun aacFailureFollowsTheChannelAndSessionWideMovesEveryChannel() {
        val a = "http://h/live/aac-a.ts?token=1"
        val b = "http://h/live/aac-b.ts"
        assertNull(AacRoute.decideForOpen(a, false))
        // Records a timeout failure for channel a at zap number 3; the returned Failure is what
        // later opens should report.
        val failure = AacRoute.markFailed(a, AacRoute.Reason.TIMEOUT, 3)
        // The token changes from zap to zap; the channel is the same.
        assertEquals(failure, AacRoute.decideForOpen("http://h/live/aac-a.ts?token=2", false))
        // With the second argument true, the recorded failure is not reported even for the failed
        // channel.
        assertNull(AacRoute.decideForOpen(a, true))
        // Without sessionWide a failure stays with its own channel, so b opens normally.
        assertNull(AacRoute.decideForOpen(b, false))
        // Session-wide mode makes the same failure apply to every channel until it is switched
        // off.
        AacRoute.sessionWide = true
        try {
            assertEquals(failure, AacRoute.decideForOpen(b, false))
            assertNull(AacRoute.decideForOpen(b, true))
        } finally {
            // Reset in finally because the flag is global and would leak into other tests if an
            // assertion failed.
            AacRoute.sessionWide = false
        }
    }

    @Test
    fun ffmpegTakesAacOnlyWhenAbleAndNotDeferringToTheBox() {
        // Only this combination of the five flags says yes; each line below changes one flag from
        // it.
        assertTrue(AudioFixes.ffmpegForAac(false, false, false, true, true))
        assertFalse(AudioFixes.ffmpegForAac(false, false, true, true, true))
        assertFalse(AudioFixes.ffmpegForAac(false, false, false, true, false))
        // A true first flag blocks FFmpeg unless the second flag is also true, as the next line
        // shows.
        assertFalse(AudioFixes.ffmpegForAac(true, false, false, true, true))
        assertTrue(AudioFixes.ffmpegForAac(true, true, false, true, true))
        // 48000 Hz when the flag is on; -1 otherwise.
        assertEquals(48_000, AudioFixes.outputSampleRate(true))
        assertEquals(-1, AudioFixes.outputSampleRate(false))
    }

    @Test
    fun focusLossPausesOnlyPlaybackAndGainResumesOnlyAFocusPause() {
        // A transient loss with the third argument true pauses and marks the pause as caused by
        // focus.
        val loss = AudioFocusPolicy.decide(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, false, true)
        assertEquals(Action.PAUSE, loss.action)
        assertTrue(loss.pausedByFocus)
        // With the third argument false, the loss changes nothing and sets no focus pause.
        val userPaused = AudioFocusPolicy.decide(AudioManager.AUDIOFOCUS_LOSS, false, false)
        assertEquals(Action.NONE, userPaused.action)
        assertFalse(userPaused.pausedByFocus)
        // A duckable loss is ignored whatever the flags.
        assertEquals(Action.IGNORE, AudioFocusPolicy.decide(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, true, true).action)
        // Gain resumes only when the second argument is true, and the focus-pause mark is cleared.
        val gain = AudioFocusPolicy.decide(AudioManager.AUDIOFOCUS_GAIN, true, false)
        assertEquals(Action.RESUME, gain.action)
        assertFalse(gain.pausedByFocus)
        assertEquals(Action.NONE, AudioFocusPolicy.decide(AudioManager.AUDIOFOCUS_GAIN, false, false).action)
        // With the first argument true the result says no request was made.
        assertFalse(AudioFocusPolicy.onRequest(true, AudioManager.AUDIOFOCUS_REQUEST_GRANTED).asked)
        assertTrue(AudioFocusPolicy.onRequest(false, AudioManager.AUDIOFOCUS_REQUEST_GRANTED).held)
        // A refused request still counts as asked, but focus is not held.
        val refused = AudioFocusPolicy.onRequest(false, AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        assertTrue(refused.asked)
        assertFalse(refused.held)
        assertTrue(AudioFocusPolicy.media3HandlesFocus(true))
    }

    @Test
    fun handoffWaitsForTheLastTrackAndOpensOnce() {
        var immediate = false
        // The lambda is read on every stop; when it returns true the gate opens at once (last
        // line).
        val gate = AudioGate { immediate }
        // With no live audio tracks, prepare happens immediately.
        assertTrue(gate.onStopped(0).prepare)
        // With one track still alive the gate waits and returns a non-null line instead of
        // preparing.
        val wait = gate.onStopped(1)
        assertFalse(wait.prepare)
        assertNotNull(wait.line)
        assertTrue(gate.waiting)
        assertFalse(gate.onTracksAlive(1).prepare)
        // The opening is released when the live count reaches zero.
        assertTrue(gate.onTracksAlive(0).prepare)
        // A timeout after the gate has already opened does nothing, so the player opens only once.
        assertFalse(gate.onTimeout(0).prepare)
        gate.onStopped(2)
        // A timeout ends the wait even with two tracks alive; the later count of zero then does
        // not prepare again.
        assertTrue(gate.onTimeout(2).prepare)
        assertFalse(gate.onTracksAlive(0).prepare)
        immediate = true
        assertTrue(gate.onStopped(3).prepare)
    }

    @Test
    fun watchdogBlamesOnlyAnFfmpegOpeningThatNeverGotReady() {
        // Only this combination answers yes: the first flag true and the other four false. Each
        // line below sets one of the four.
        assertTrue(AudioHandoff.watchdogShouldFallback(true, false, false, false, false))
        assertFalse(AudioHandoff.watchdogShouldFallback(false, false, false, false, false))
        assertFalse(AudioHandoff.watchdogShouldFallback(true, true, false, false, false))
        assertFalse(AudioHandoff.watchdogShouldFallback(true, false, true, false, false))
        assertFalse(AudioHandoff.watchdogShouldFallback(true, false, false, true, false))
        assertFalse(AudioHandoff.watchdogShouldFallback(true, false, false, false, true))
        // The start position is carried over only when the first flag is true and the position is
        // not zero.
        assertEquals(42_000L, AudioHandoff.resume(true, 42_000L).startPositionMs)
        assertNull(AudioHandoff.resume(false, 42_000L).startPositionMs)
        assertNull(AudioHandoff.resume(true, 0L).startPositionMs)
        // Volume 0 with the first flag true; 1 with both false.
        assertEquals(0f, AudioHandoff.outputVolume(true, false))
        assertEquals(1f, AudioHandoff.outputVolume(false, false))
    }

    @Test
    fun censusCountsAndTellsWatchersTheLiveTracks() {
        val seen = ArrayList<Int>()
        val watcher: (Int) -> Unit = { seen += it }
        // Census counters are global and other tests may have moved them, so every count here is
        // checked against values read first.
        val tracks = PlayerCensus.tracksAlive()
        val key = AacRoute.key("http://h/census.ts?t=9")
        val before = PlayerCensus.snapshot(key, null)
        PlayerCensus.watchTracks(watcher)
        PlayerCensus.playerCreated()
        PlayerCensus.audioDecoderOpened()
        PlayerCensus.audioTrackOpened()
        PlayerCensus.audioTrackOpened()
        PlayerCensus.audioTrackClosed()
        PlayerCensus.unwatchTracks(watcher)
        PlayerCensus.audioTrackClosed()
        // The watcher saw each open and close while it was registered. The final close, after
        // unwatch, is missing, but it still brings the live count back to the baseline.
        assertEquals(listOf(tracks + 1, tracks + 2, tracks + 1), seen)
        assertEquals(tracks, PlayerCensus.tracksAlive())
        val zap = PlayerCensus.onZap(key)
        // Zapping the URL without its query counts against the same key, so the zap number rises
        // by one.
        assertEquals(zap + 1, PlayerCensus.onZap("http://h/census.ts"))
        val failure = AacRoute.Failure(AacRoute.Reason.SINK_ERROR, zap)
        val after = PlayerCensus.snapshot(key, failure)
        assertEquals(zap + 1, after.zap)
        // The two onZap calls above are the two opens of this key.
        assertEquals(2, after.opensOfKey)
        assertEquals(before.players + 1, after.players)
        assertEquals(before.decoders + 1, after.decoders)
        assertEquals(failure, after.failure)
        // Undoes the player and decoder counted above, so the global totals return to where they
        // were.
        PlayerCensus.playerReleased()
        PlayerCensus.audioDecoderClosed()
    }
}
