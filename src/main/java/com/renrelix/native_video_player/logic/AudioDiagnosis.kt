/*
 * Builds three texts from one snapshot. describe gives the input, output and chain facts. report
 * joins the stage readings, spectrum, findings, census, probe and route lines. verdicts gives one
 * short line per finding. findings is the shared rule set: report and verdicts each recompute it,
 * so both list the same findings in the same order. redact strips addresses down to scheme and
 * host in any text.
 */
package com.renrelix.native_video_player.logic

import kotlin.math.abs

/** Turns an [AudioSnapshot] into the text of the audio panel: the facts, the findings, the report. */
object AudioDiagnosis {

    /** One thing found wrong or worth knowing, where in the chain, and what to try. */
    data class Finding(val where: String, val problem: String, val advice: String?)

    /**
     * Display names for the known stage ids; stageName falls back to the raw id for any other
     * stage.
     */
    private val STAGE_NAMES = mapOf(
        "decodeur" to "d\u00e9codeur",
        "voix_claire" to "voix claire",
        "silence" to "saut de silences",
        "audiotrack" to "AudioTrack",
    )

    private fun yn(b: Boolean) = if (b) "oui" else "non"

    fun describe(s: AudioSnapshot): String {
        // A missing mime or decoder prints as "?"; codecs appear in parentheses only when known,
        // and the bitrate is divided by 1000 for kb/s.
        val input = "Entr\u00e9e : ${s.mime ?: "?"}${s.codecs?.let { " ($it)" } ?: ""}, " +
            "${s.inSampleRate} Hz, ${s.inChannels} voies, ${s.bitrate / 1000} kb/s, " +
            "d\u00e9codeur ${s.decoder ?: "?"}."
        val output = "Sortie : ${s.outSampleRate} Hz, ${s.outChannels} voies, ${s.outEncoding ?: "?"}, " +
            "passthrough ${yn(s.passthrough)}, sous-alimentations ${s.underruns}."
        val chain = "Cha\u00eene : voix claire ${yn(s.clearVoice)}, saut de silences ${yn(s.skipSilence)}, " +
            "vitesse ${s.playbackSpeed}, pistes audio ${s.audioTrackCount}."
        // listOfNotNull drops a null routeNote, so the text has three or four lines.
        return listOfNotNull(input, output, chain, s.routeNote).joinToString("\n")
    }

    private fun findings(s: AudioSnapshot): List<Finding> {
        val out = ArrayList<Finding>()
        if (s.passthrough && s.clearVoice) {
            out += Finding("voix claire", "sans effet en passthrough", "couper le passthrough")
        }
        if (s.underruns > 0) {
            out += Finding("AudioTrack", "${s.underruns} sous-alimentation(s)", "essayer la sortie 48 kHz")
        }
        // Only a nonzero output narrower than the input counts: 6 in and 2 out is reported, while
        // 6 in with 0 or 6 out is not.
        if (s.inChannels > 0 && s.outChannels in 1 until s.inChannels) {
            out += Finding("sortie", "${s.inChannels} voies r\u00e9duites \u00e0 ${s.outChannels}", null)
        }
        // Needs a known input channel count; a track wider than the playing one is offered as the
        // thing to try.
        if (s.widerTrackChannels > s.inChannels && s.inChannels > 0) {
            out += Finding("pistes", "une piste de ${s.widerTrackChannels} voies existe", "choisir cette piste")
        }
        s.avOffsetMs?.let {
            // The offset is judged in either direction: -150 ms is reported, 80 ms is not.
            if (abs(it) > 100) out += Finding("synchro", "d\u00e9calage image/son de $it ms", null)
        }
        // The first probe point where sound heard upstream went silent.
        var heardBefore: String? = null
        // Stages are read in order. SOUND marks the last heard stage; the first SILENT after it
        // gives one finding and resets, so further silent stages add nothing until sound returns.
        // For example, decodeur SOUND, voix_claire SILENT, silence SILENT gives one finding, at
        // voix claire. CLIPPED and DULL leave the mark as it is.
        for (r in s.stages) {
            when (r.judgement.verdict) {
                AudioSpectrum.Verdict.SOUND -> heardBefore = r.id
                AudioSpectrum.Verdict.SILENT -> if (heardBefore != null) {
                    out += Finding(stageName(r.id), "son perdu apr\u00e8s ${stageName(heardBefore)}", null)
                    heardBefore = null
                }
                AudioSpectrum.Verdict.CLIPPED -> out += Finding(stageName(r.id), "signal satur\u00e9", null)
                AudioSpectrum.Verdict.DULL -> out += Finding(stageName(r.id), "signal sourd ou fig\u00e9", null)
            }
        }
        // Separate from the stage walk: it fires when the overall spectrum is silent while the
        // player is audible.
        if (s.spectrum?.verdict == AudioSpectrum.Verdict.SILENT && s.playerAudible) {
            out += Finding("d\u00e9codeur", "le lecteur joue mais le signal est muet", "changer de piste audio")
        }
        // Each comparison gives its own finding, so both excesses yield two lines.
        s.cycle?.let { c ->
            if (c.tracks > c.players) {
                out += Finding("recensement", "${c.tracks} AudioTrack pour ${c.players} lecteur(s)", null)
            }
            if (c.decoders > c.players) {
                out += Finding("recensement", "${c.decoders} d\u00e9codeurs audio pour ${c.players} lecteur(s)", null)
            }
        }
        // Any other holder adds no finding.
        when (s.playback.holder) {
            AudioRouteState.Holder.OTHER ->
                out += Finding("sortie", "une autre app tient la sortie son", "fermer l'autre lecture")
            AudioRouteState.Holder.SHARED ->
                out += Finding("sortie", "sortie partag\u00e9e avec une autre lecture", null)
            else -> {}
        }
        return out
    }

    fun verdicts(s: AudioSnapshot): List<String> = findings(s).map(::summarizeFinding)

    fun report(s: AudioSnapshot): String {
        val lines = ArrayList<String>()
        // Stage readings go on one line, joined by " | ", and only when any exist.
        if (s.stages.isNotEmpty()) {
            lines += "\u00c9tapes : " + s.stages.joinToString(" | ", transform = ::describeReading)
        }
        s.spectrum?.let { lines += "Spectre : ${it.verdict.label}." }
        findings(s).forEach { lines += describeFinding(it) }
        s.cycle?.let { c ->
            lines += "Recensement : zap n\u00b0${c.zap} (cette cha\u00eene ${c.opensOfKey} fois), " +
                "lecteurs ${c.players}, d\u00e9codeurs ${c.decoders}, AudioTrack ${c.tracks}" +
                (c.failure?.let { ", d\u00e9codeur de la box depuis le zap n\u00b0${it.zap} (${it.reason.label})" } ?: "") + "."
        }
        // The probe line appears only when a probe was requested; the reject reason appears only
        // once one has been recorded.
        if (s.probeRequested) {
            lines += "Sonde : ${if (s.probeInChain) "branch\u00e9e" else "pas encore branch\u00e9e"}, " +
                "${s.probeFrames} trames utiles" + (s.probeReject?.let { ", dernier rejet : $it" } ?: "") + "."
        }
        // The playback phrase is always added; the route line only when present.
        lines += AudioRouteState.playbackPhrase(s.playback)
        s.routeLine?.let { lines += it }
        return lines.joinToString("\n")
    }

    /** Addresses lose their credentials, path and query; only the scheme and host stay. */
    fun redact(text: String): String =
        URL.replace(text) { m -> "${m.groupValues[1]}${m.groupValues[2]}/\u2026" }

    /**
     * Group 1 is the scheme with "://". An optional user-info part ending in "@" is matched but
     * not kept. Group 2 runs up to "/", "?", "#" or whitespace, so a port stays with the host.
     * Everything else up to the next whitespace is replaced by "/…".
     */
    private val URL = Regex("""([a-zA-Z][a-zA-Z0-9+.-]*://)(?:[^\s/@]*@)?([^\s/?#]+)\S*""")

    private fun stageName(id: String) = STAGE_NAMES[id] ?: id

    @JvmStatic
    fun describeReading(reading: AudioStages.Reading): String {
        // "%.0f" rounds to whole decibels and formats in the default locale.
        val j = reading.judgement
        return "${stageName(reading.id)} : ${j.verdict.label} " +
            "(${"%.0f".format(j.rmsDb)} dB eff., cr\u00eate ${"%.0f".format(j.peakDb)} dB)"
    }

    /**
     * The advice, with "à essayer", is appended only when present.
     */
    @JvmStatic
    fun describeFinding(finding: Finding): String =
        "\u2022 ${finding.where} : ${finding.problem}" + (finding.advice?.let { " \u2014 \u00e0 essayer : $it" } ?: "") + "."

    /**
     * A short form that leaves out the advice, used by verdicts.
     */
    @JvmStatic
    fun summarizeFinding(finding: Finding): String = "${finding.where} : ${finding.problem}"
}
