/*
 * Delivers a diagnostic text for a view when run: mode 0 emits it as video diagnostics through
 * NativeVideoView, and any other mode emits it as audio diagnostics through
 * NativeVideoViewPlaybackCallback.
 */
package com.renrelix.native_video_player;

public final class ViewTextRunnable implements Runnable {
    public final int mode;
    public final NativeVideoView view;
    public final String text;

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> NativeVideoView.emitVideoDiag(view, text);
            default -> NativeVideoViewPlaybackCallback.emitAudioDiag(view, text);
        }
    }

    public ViewTextRunnable(NativeVideoView view, int mode, String text) {
        super();
        this.mode = mode;
        this.view = view;
        this.text = text;
    }
}
