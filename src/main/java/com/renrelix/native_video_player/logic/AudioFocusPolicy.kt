package com.renrelix.native_video_player.logic

import android.media.AudioManager

/** What the view does with its own audio focus, when Media3 does not handle it. */
object AudioFocusPolicy {

    enum class Action { PAUSE, RESUME, IGNORE, NONE }

    data class Decision(val pausedByFocus: Boolean, val line: String, val action: Action)

    data class Request(val asked: Boolean, val held: Boolean, val line: String?)

    /** The "Android focus" fix hands focus to Media3. */
    fun media3HandlesFocus(androidFocus: Boolean): Boolean = androidFocus

    /**
     * A loss pauses only what is playing and records it, so a gain resumes only a pause that focus
     * caused, never a user pause. A ducking loss is ignored: playback goes on at full level.
     */
    fun decide(change: Int, pausedByFocus: Boolean, isPlaying: Boolean): Decision = when (change) {
        AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
            if (isPlaying) Decision(true, "Focus audio : perdu \u2192 pause.", Action.PAUSE)
            else Decision(pausedByFocus, "Focus audio : perdu, rien ne jouait.", Action.NONE)
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
            Decision(pausedByFocus, "Focus audio : baisse demand\u00e9e, ignor\u00e9e (volume plein).", Action.IGNORE)
        AudioManager.AUDIOFOCUS_GAIN ->
            if (pausedByFocus) Decision(false, "Focus audio : regagn\u00e9 \u2192 reprise.", Action.RESUME)
            else Decision(false, "Focus audio : regagn\u00e9.", Action.NONE)
        else -> Decision(pausedByFocus, "Focus audio : changement $change.", Action.NONE)
    }

    /**
     * Focus already held is not asked again. Otherwise [result] is the answer to the request:
     * only a grant holds focus.
     */
    fun onRequest(held: Boolean, result: Int): Request {
        if (held) return Request(false, true, null)
        return when (result) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> Request(true, true, "Focus audio : obtenu.")
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> Request(true, false, "Focus audio : diff\u00e9r\u00e9.")
            else -> Request(true, false, "Focus audio : refus\u00e9.")
        }
    }
}
