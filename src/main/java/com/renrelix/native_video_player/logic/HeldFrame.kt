package com.renrelix.native_video_player.logic

/** The still frame shown over a reopening: when to take it down, and whether a copy is blank. */
object HeldFrame {

    // The held frame goes once this many new frames are rendered; one in legacy mode.
    const val FRAMES_TO_HIDE = 3

    @Volatile var legacy = false

    fun shouldHide(visible: Boolean, frames: Int): Boolean =
        visible && frames >= if (legacy) 1 else FRAMES_TO_HIDE

    /** Rec. 601 luma of an ARGB colour, 0 to 255. */
    fun luma(argb: Int): Int {
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        return (299 * r + 587 * g + 114 * b) / 1000
    }

    /** No samples, all near black, or all of one level (a flat fill) is blank. */
    fun looksBlank(lumas: IntArray): Boolean {
        if (lumas.isEmpty()) return true
        val max = lumas.max()
        val min = lumas.min()
        return max < 24 || max - min < 8
    }
}
