package com.renrelix.native_video_player.logic

/** A codec identified by its name. */
internal data class NamedCodec(
    val name: String,
)
