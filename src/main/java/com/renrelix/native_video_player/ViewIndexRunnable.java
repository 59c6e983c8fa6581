/*
 * Runs one of five static NativeVideoView handlers, chosen by mode, each taking an int index and
 * the view; any mode above 3 falls to runBoxAudioFallback.
 */
package com.renrelix.native_video_player;

public final class ViewIndexRunnable implements Runnable {
    public final int mode;
    public final NativeVideoView view;
    public final int index;

    /**
     * This constructor always uses mode 1, so running it calls rejoinLiveWindow.
     */
    public ViewIndexRunnable(int index, NativeVideoView view) {
        super();
        mode = 1;
        this.index = index;
        this.view = view;
    }

    @Override
    public final void run() {
        // Every handler receives the index first and the view second.
        switch (mode) {
            case 0 -> { NativeVideoView.handlePlayerError(index, view); return; }
            case 1 -> { NativeVideoView.rejoinLiveWindow(index, view); return; }
            case 2 -> { NativeVideoView.requestFfmpegFailureCallback(index, view); return; }
            case 3 -> { NativeVideoView.runAudioFocusChange(index, view); return; }
            default -> { NativeVideoView.runBoxAudioFallback(index, view); }
        }
    }

    /**
     * The mode is not range-checked; any value outside 0 to 3 runs the box audio fallback.
     */
    public ViewIndexRunnable(int index, NativeVideoView view, int mode) {
        super();
        this.mode = mode;
        this.view = view;
        this.index = index;
    }
}
