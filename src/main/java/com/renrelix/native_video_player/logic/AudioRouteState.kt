/*
 * Turns AudioManager readings and playback counts into French diagnostic sentences, with no state
 * of its own. attribute decides who holds the output from the number of heard playbacks, how many
 * of them are ours when uids are visible, and the AudioTracks alive here. playbackPhrase words
 * that Owner. pathLine builds one "Chemin" line from a Facts and uses describeRoute for both the
 * current device and the planned device types. A value of -1 reads as unknown in the mode, usage
 * and device type.
 */
package com.renrelix.native_video_player.logic

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager

/** Where the sound goes, and whose playback Android hears, in words for the diagnostics. */
object AudioRouteState {

    /** The route as read from AudioManager and the heard playback; -1 and "" when unknown. */
    data class Facts(
        val mode: Int,
        val speakerOn: Boolean,
        val scoOn: Boolean,
        val deviceType: Int,
        val deviceName: String,
        val plannedTypes: List<Int>,
        val usage: Int,
        val contentType: Int,
    )

    /**
     * attribute never returns UNKNOWN; only Owner.unknown produces it.
     */
    enum class Holder { UNKNOWN, NOBODY, US, OTHER, SHARED }

    /**
     * Whose playback Android reports: [heard] playbacks, [ours] of them from this app (null when
     * the uids are hidden), against the [total] AudioTracks the census counts alive here.
     */
    data class Owner(val holder: Holder, val heard: Int, val ours: Int?, val total: Int) {
        companion object {
            /**
             * With the default total of 0, the phrase reads "pistes ouvertes ici : 0".
             */
            fun unknown(total: Int = 0) = Owner(Holder.UNKNOWN, 0, null, total)
        }
    }

    /**
     * Cases are checked in order, so NOBODY wins over any count of ours. With uids, 3 heard and 1
     * ours give SHARED, 0 ours give OTHER, and 3 ours give US. Without uids, 3 heard against 2
     * tracks give SHARED, and 2 against 2 give US.
     */
    fun attribute(heardCount: Int, ours: Int?, total: Int): Owner {
        val holder = when {
            heardCount <= 0 -> Holder.NOBODY
            ours != null -> when (ours) {
                0 -> Holder.OTHER
                // Matches when ours equals the heard count; any other non-zero value, even one
                // above it, falls to SHARED.
                heardCount -> Holder.US
                else -> Holder.SHARED
            }
            // Without uids: more playbacks than our tracks means someone else plays too.
            total <= 0 -> Holder.OTHER
            heardCount > total -> Holder.SHARED
            else -> Holder.US
        }
        return Owner(holder, heardCount, ours, total)
    }

    fun playbackPhrase(owner: Owner): String = when (owner.holder) {
        Holder.UNKNOWN -> "Propri\u00e9taire de la sortie inconnu (pistes ouvertes ici : ${owner.total})."
        Holder.NOBODY -> "Aucune lecture en cours."
        Holder.US -> "La sortie son est \u00e0 nous."
        Holder.OTHER -> "Une autre app tient la sortie son."
        // When uids are hidden, the track total stands in for ours: 3 heard against 2 tracks reads
        // "2 à nous sur 3".
        Holder.SHARED ->
            "Sortie partag\u00e9e : ${owner.ours ?: owner.total} \u00e0 nous sur ${owner.heard}."
    }

    /** A device name fit for a log line: control characters dropped, spaces folded, 40 at most. */
    fun safeName(name: String?): String =
        name.orEmpty().filterNot { it.isISOControl() }.trim().replace(Regex("\\s+"), " ").take(40)

    /**
     * Example: normal mode, no speaker or SCO, HDMI named "TV", media usage, movie content and
     * planned [HDMI] give "Chemin : mode normal, sortie HDMI « TV » (média/film), prévu : HDMI.".
     * Modes not listed print their raw number.
     */
    fun pathLine(facts: Facts): String {
        val mode = when (facts.mode) {
            AudioManager.MODE_NORMAL -> "normal"
            AudioManager.MODE_RINGTONE -> "sonnerie"
            AudioManager.MODE_IN_CALL -> "appel"
            AudioManager.MODE_IN_COMMUNICATION -> "communication"
            -1 -> "inconnu"
            else -> facts.mode.toString()
        }
        // The quoted name is added only when it is non-empty.
        val device = describeRoute(facts.deviceType) +
            if (facts.deviceName.isNotEmpty()) " \u00ab ${facts.deviceName} \u00bb" else ""
        // Usage and content type join into one word such as "média/film"; an unlisted content type
        // adds nothing.
        val use = when (facts.usage) {
            AudioAttributes.USAGE_MEDIA -> "m\u00e9dia"
            -1 -> "?"
            else -> "usage ${facts.usage}"
        } + when (facts.contentType) {
            AudioAttributes.CONTENT_TYPE_MOVIE -> "/film"
            AudioAttributes.CONTENT_TYPE_MUSIC -> "/musique"
            AudioAttributes.CONTENT_TYPE_SPEECH -> "/voix"
            else -> ""
        }
        // An empty planned list reads "inconnu" rather than leaving the sentence blank.
        val planned = if (facts.plannedTypes.isEmpty()) "inconnu"
        else facts.plannedTypes.joinToString(", ") { describeRoute(it) }
        return "Chemin : mode $mode" +
            (if (facts.speakerOn) ", haut-parleur forc\u00e9" else "") +
            (if (facts.scoOn) ", SCO actif" else "") +
            ", sortie $device ($use), pr\u00e9vu : $planned."
    }

    /**
     * Lets Java callers reach describeRoute as a static method of AudioRouteState.
     */
    @JvmStatic
    fun describeRoute(type: Int): String = when (type) {
        // Related device types fold into one word; -1 reads "inconnue" and any other type prints
        // as "type N".
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> "haut-parleur"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "\u00e9couteur interne"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "casque filaire"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO"
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_BLE_BROADCAST -> "Bluetooth LE"
        AudioDeviceInfo.TYPE_HDMI -> "HDMI"
        AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC"
        AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI eARC"
        AudioDeviceInfo.TYPE_LINE_DIGITAL -> "sortie num\u00e9rique"
        AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_AUX_LINE -> "sortie analogique"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB"
        AudioDeviceInfo.TYPE_HEARING_AID -> "aide auditive"
        AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "sous-mixage distant"
        -1 -> "inconnue"
        else -> "type $type"
    }
}
