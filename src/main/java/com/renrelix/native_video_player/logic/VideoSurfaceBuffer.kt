/*
 * Plain value pairing a width and a height, compared by value.
 */
package com.renrelix.native_video_player.logic

data class VideoSurfaceBuffer(val width: Int, val height: Int)
