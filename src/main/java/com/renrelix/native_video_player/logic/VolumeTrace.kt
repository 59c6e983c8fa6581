package com.renrelix.native_video_player.logic

/** One line a second after an opening: every volume and focus fact that can mute the sound. */
object VolumeTrace {

    /** -1 (or null) marks a value that could not be read. */
    data class Sample(
        val secondsAfterOpen: Int,
        val engineVolume: Float,
        val sinkVolume: Float?,
        val streamVolume: Int,
        val streamMax: Int,
        val focusHeld: Boolean,
        val media3Focus: Boolean,
        val pausedByFocus: Boolean,
        val owner: AudioRouteState.Owner,
        val facts: AudioRouteState.Facts,
    )

    private fun level(v: Float?): String = if (v == null || v < 0f) "?" else "%.2f".format(java.util.Locale.ROOT, v)

    fun line(s: Sample): String {
        val stream = if (s.streamVolume < 0 || s.streamMax < 0) "?" else "${s.streamVolume}/${s.streamMax}"
        val focus = if (s.media3Focus) "g\u00e9r\u00e9 par Media3" else if (s.focusHeld) "tenu" else "non tenu"
        // A silent cause is named first, so the line tells at a glance why nothing is heard.
        val muted = when {
            s.engineVolume == 0f -> " Muet : volume du lecteur \u00e0 0."
            s.streamVolume == 0 -> " Muet : volume m\u00e9dia \u00e0 0."
            s.pausedByFocus -> " Muet : en pause pour le focus."
            else -> ""
        }
        return "Volume +${s.secondsAfterOpen} s : lecteur ${level(s.engineVolume)}, sortie ${level(s.sinkVolume)}, " +
            "m\u00e9dia $stream, focus $focus, pause focus ${if (s.pausedByFocus) "oui" else "non"}.$muted " +
            AudioRouteState.playbackPhrase(s.owner) + " " + AudioRouteState.pathLine(s.facts)
    }
}
