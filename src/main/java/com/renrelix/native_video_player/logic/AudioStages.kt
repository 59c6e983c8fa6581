package com.renrelix.native_video_player.logic

/** The probe points of the audio chain, in the order the sound passes them. */
object AudioStages {

    /** The latest judgement at one probe point. */
    data class Reading(val id: String, val judgement: AudioSpectrum.Judgement)

    @JvmField
    val ORDER: List<String> = listOf("decodeur", "voix_claire", "silence", "audiotrack")
}
