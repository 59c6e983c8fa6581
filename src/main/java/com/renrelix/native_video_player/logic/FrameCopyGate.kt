package com.renrelix.native_video_player.logic

/**
 * One frame copy at a time, each tied to the session and address it was taken for, so a copy
 * that finishes after a zap is never kept as the new channel's frame.
 */
class FrameCopyGate {

    class Ticket(val generation: Int, val url: String)

    enum class Completion {
        // The copy belongs to the session still shown: keep it.
        KEEP,
        // The session moved on while copying, and the new one can be copied: copy again.
        REFRESH_CURRENT,
        DISCARD,
    }

    private var current: Ticket? = null

    val inFlight: Boolean get() = current != null

    /** A ticket, or null while another copy runs or nothing is open. */
    fun begin(generation: Int, url: String?): Ticket? {
        if (current != null || url == null) return null
        return Ticket(generation, url).also { current = it }
    }

    fun finish(ticket: Ticket, generation: Int, url: String?, stillCopyable: Boolean): Completion {
        // A ticket that is not the one in flight is stale and leaves the gate as it is.
        if (ticket !== current) return Completion.DISCARD
        current = null
        if (!stillCopyable) return Completion.DISCARD
        return if (ticket.generation == generation && ticket.url == url) Completion.KEEP
        else Completion.REFRESH_CURRENT
    }
}
