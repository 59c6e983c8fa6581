package com.renrelix.native_video_player.logic

/** Pure view of one display mode. */
data class DisplayModeOption(
    val id: Int,
    val refreshHz: Float,
    val physicalWidth: Int,
    val physicalHeight: Int,
)
