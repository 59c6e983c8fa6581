/*
 * Runs a NativeVideoView handler with a generation number and a URL: mode 0 dispatches a scheduled
 * retry, and any other mode runs the contrast direct fallback.
 */
package com.renrelix.native_video_player;

public final class ViewStringRunnable implements Runnable {
    public final int generation;
    public final int mode;
    public final NativeVideoView view;
    public final String url;

    @Override
    public final void run() {
        // Only mode 0 is tested; every other value takes the fallback branch.
        if (mode == 0) {
            NativeVideoView.dispatchScheduleRetry(view, generation, url);
        } else {
            NativeVideoView.contrastDirectFallback(view, generation, url);
        }
    }

    public ViewStringRunnable(NativeVideoView view, int generation, String url, int mode) {
        this.mode = mode;
        this.view = view;
        this.generation = generation;
        this.url = url;
    }
}
