package com.renrelix.native_video_player;

public final class R {
    private R() {
    }
}
