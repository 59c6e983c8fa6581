package com.renrelix.native_video_player.logic

/** The probe joins the chain only at an opening. */
object ProbeAttach {

    fun armingLine(probe: Boolean): String =
        if (probe) "Sonde : branch\u00e9e \u00e0 cette ouverture, sans changer les \u00e9chantillons."
        else "Sonde : \u00e9teinte."

    /** Turning it on reopens only a chain that is playing; otherwise it joins at the next opening. */
    fun shouldReopen(changed: Boolean, playing: Boolean): Boolean = changed && playing
}
