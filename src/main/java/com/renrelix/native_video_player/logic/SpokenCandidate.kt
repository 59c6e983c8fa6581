package com.renrelix.native_video_player.logic

/** Pure view of one audio track. */
data class SpokenCandidate(
    val group: Int,
    val index: Int,
    val language: String?,
    val label: String?,
    val channels: Int,
    val selected: Boolean,
    val roleFlags: Int,
)
