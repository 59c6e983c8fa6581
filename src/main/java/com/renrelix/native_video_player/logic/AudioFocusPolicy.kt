package com.renrelix.native_video_player.logic

import android.media.AudioManager

/** What the view does with its own audio focus, when Media3 does not handle it. */
object AudioFocusPolicy {

    enum class Action { PAUSE, RESUME, IGNORE, NONE }

    data class Decision(val pausedByFocus: Boolean, val line: String, val action: Action)

    data class Request(val asked: Boolean, val held: Boolean, val line: String?)

    /** The "Android focus" fix hands focus to Media3. */
    fun media3HandlesFocus(androidFocus: Boolean): Boolean = androidFocus

    /** A gain resumes only a pause that focus caused, never a user pause. */
    fun decide(change: Int, byFocus: Boolean, isPlaying: Boolean): Decision {
        var pausedByFocus = byFocus
        val action = when (change) {
            // Both permanent and transient loss pause playback, but only if it was playing.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (isPlaying) {
                    // This records that focus loss caused the pause, so a later gain only resumes
                    // what focus took away and never undoes a user pause.
                    pausedByFocus = true
                    Action.PAUSE
                } else Action.NONE
            }
            // A ducking loss is ignored: playback goes on at full level.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Action.IGNORE
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (pausedByFocus) {
                    pausedByFocus = false
                    Action.RESUME
                } else Action.NONE
            }
            else -> Action.NONE
        }
        val line = when (action) {
            Action.PAUSE -> "Focus audio : perdu \u2192 pause."
            Action.RESUME -> "Focus audio : regagn\u00e9 \u2192 reprise."
            Action.IGNORE -> "Focus audio : baisse demand\u00e9e, ignor\u00e9e (volume plein)."
            Action.NONE -> if (change == AudioManager.AUDIOFOCUS_GAIN) "Focus audio : regagn\u00e9."
                else if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) "Focus audio : perdu, rien ne jouait."
                else "Focus audio : changement $change."
        }
        return Decision(pausedByFocus, line, action)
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
