/*
 * Pairs a measured video width and height as one value.
 */
package com.renrelix.native_video_player.logic

internal data class MeasuredVideoSize(
    val width: Int,
    val height: Int,
)
