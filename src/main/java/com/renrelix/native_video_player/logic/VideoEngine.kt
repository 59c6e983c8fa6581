package com.renrelix.native_video_player.logic

/** The video decoder choice, with its name on the channel. */
enum class VideoEngine(val wire: String) {
    HARDWARE("hardware"),
    SOFTWARE("software"),
    FFMPEG("ffmpeg"),
    // AUTO and NATIVE open on the platform's own decoder choice, as HARDWARE does.
    AUTO("auto"),
    NATIVE("native");

    companion object {
        /** An unknown or missing name gives HARDWARE. */
        fun fromWire(wire: String?): VideoEngine =
            entries.firstOrNull { it.wire.equals(wire?.trim(), ignoreCase = true) } ?: HARDWARE
    }
}
