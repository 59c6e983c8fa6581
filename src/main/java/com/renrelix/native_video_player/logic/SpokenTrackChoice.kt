package com.renrelix.native_video_player.logic

import androidx.media3.common.C
import androidx.media3.common.util.Util

/** Picks the spoken (audio) track: the preferred language first, then the main track over a described or commented one. */
object SpokenTrackChoice {

    private fun primary(language: String?): String? =
        language?.takeIf { it.isNotBlank() }?.let { Util.normalizeLanguageCode(it).substringBefore('-').lowercase() }

    private fun role(c: SpokenCandidate): Int = when {
        c.roleFlags and (C.ROLE_FLAG_DESCRIBES_VIDEO or C.ROLE_FLAG_COMMENTARY) != 0 -> 0
        c.roleFlags and C.ROLE_FLAG_MAIN != 0 -> 2
        else -> 1
    }

    /** The track to switch to, or null when there is no choice or the best one is already selected. */
    fun pick(candidates: List<SpokenCandidate>, preferredLanguage: String?): SpokenCandidate? {
        if (candidates.size < 2) return null
        val wanted = primary(preferredLanguage)
        val pool = candidates.filter { wanted != null && primary(it.language) == wanted }.ifEmpty { candidates }
        // On equal rank the selected track stays.
        val best = pool.maxWith(compareBy<SpokenCandidate>({ role(it) }, { it.selected }))
        return if (best.selected) null else best
    }
}
