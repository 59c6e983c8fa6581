package com.renrelix.native_video_player.logic

/** Pure view of one video format. */
data class VideoCandidate(
    val group: Int,
    val index: Int,
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val frameRate: Float,
    val mime: String?,
    val selected: Boolean,
    val adaptive: Boolean,
)
