package com.renrelix.native_video_player.ai;

/** Thrown when AI work is cancelled. */
public final class AiWorkCancelled extends RuntimeException {
}
