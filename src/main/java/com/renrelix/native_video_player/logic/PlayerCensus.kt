package com.renrelix.native_video_player.logic

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide count of players, audio decoders and AudioTracks alive, and of zaps. Track
 * watchers are told the number of live tracks each time it changes.
 */
object PlayerCensus {

    /** The counts at one moment, for the channel [key] and its AAC failure if any. */
    data class Snapshot(
        val key: String,
        val zap: Int,
        val opensOfKey: Int,
        val players: Int,
        val decoders: Int,
        val tracks: Int,
        val failure: AacRoute.Failure?,
    )

    private val players = AtomicInteger()
    private val decoders = AtomicInteger()
    private val tracks = AtomicInteger()
    private val zaps = AtomicInteger()
    private val opens = HashMap<String, Int>()
    private val watchers = CopyOnWriteArrayList<(Int) -> Unit>()

    fun playerCreated() { players.incrementAndGet() }
    fun playerReleased() { players.decrementAndGet() }

    fun audioDecoderOpened() { decoders.incrementAndGet() }
    fun audioDecoderClosed() { decoders.decrementAndGet() }

    fun audioTrackOpened() = tell(tracks.incrementAndGet())
    fun audioTrackClosed() = tell(tracks.decrementAndGet())

    fun tracksAlive(): Int = tracks.get()

    fun watchTracks(watcher: (Int) -> Unit) { watchers.add(watcher) }
    fun unwatchTracks(watcher: (Int) -> Unit) { watchers.remove(watcher) }

    private fun tell(alive: Int) {
        for (w in watchers) w(alive)
    }

    /** Counts a new opening of [key]; returns the zap number, counted over the whole process. */
    fun onZap(key: String): Int {
        synchronized(opens) { opens[key] = (opens[key] ?: 0) + 1 }
        return zaps.incrementAndGet()
    }

    fun snapshot(key: String, failure: AacRoute.Failure?): Snapshot = Snapshot(
        key,
        zaps.get(),
        synchronized(opens) { opens[key] ?: 0 },
        players.get(),
        decoders.get(),
        tracks.get(),
        failure,
    )
}
