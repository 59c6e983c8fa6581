package com.renrelix.native_video_player.logic

/**
 * An immutable snapshot of the audio state at one moment, as read by the panel.
 */
data class AudioSnapshot(
    // — input: what the decoder is handed / what it reports ——————————————————————————————————
    val mime: String? = null,
    val codecs: String? = null,
    val inSampleRate: Int = 0,
    val inChannels: Int = 0,
    val bitrate: Int = 0,
    val decoder: String? = null,
    // — output: the negotiated device format ————————————————————————————————————————————————
    val outSampleRate: Int = 0,
    val outChannels: Int = 0,
    val outEncoding: String? = null,
    val passthrough: Boolean = false,
    val underruns: Int = 0,
    // — the processing chain ———————————————————————————————————————————————————————————————
    val clearVoice: Boolean = false,
    // track spectrum judgement; null until judged
    val spectrum: AudioSpectrum.Judgement? = null,
    // measured A/V offset for the loaded stream; null until measured
    val avOffsetMs: Int? = null,
    // how many selectable audio tracks the loaded stream has
    val audioTrackCount: Int = 0,
    // channel count of the wider selectable audio track
    val widerTrackChannels: Int = 0,
    // note on how the audio track was routed, if any
    val routeNote: String? = null,
    // playback modifiers
    val skipSilence: Boolean = false,
    val playbackSpeed: Float = 1f,
    // the ordered stage readings
    val stages: List<AudioStages.Reading> = emptyList(),
    // probe-cycle resource census
    val cycle: PlayerCensus.Snapshot? = null,
    // probe state: whether it was requested, whether it is in the chain, frames seen and why it was rejected
    val probeRequested: Boolean = false,
    val probeInChain: Boolean = false,
    val probeFrames: Int = 0,
    val probeReject: String? = null,
    // playback route owner
    val playback: AudioRouteState.Owner = AudioRouteState.Owner.unknown(),
    val routeLine: String? = null,
    val playerAudible: Boolean = false,
)
