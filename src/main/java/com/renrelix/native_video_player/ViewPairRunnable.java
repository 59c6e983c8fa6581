/*
 * Carries the view plus two untyped values and, when run, casts them for the handler chosen by
 * mode. Mode 0 reports a GL output size from an OutputSizeSession and a MeasuredVideoSize. Any
 * other mode records a probe from a String id and an AudioSpectrum judgement.
 */
package com.renrelix.native_video_player;

import com.renrelix.native_video_player.logic.AudioSpectrum;
import com.renrelix.native_video_player.logic.MeasuredVideoSize;

public final class ViewPairRunnable implements Runnable {
    public final int mode;
    public final NativeVideoView view;
    /**
     * Their types must match the mode, because run casts them and a mismatch throws
     * ClassCastException.
     */
    public final Object first;
    public final Object second;

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                NativeVideoView.OutputSizeSession session = (NativeVideoView.OutputSizeSession) first;
                MeasuredVideoSize size = (MeasuredVideoSize) second;
                NativeVideoView.reportGlOutputSize(view, session, size);
            }
            default -> {
                String id = (String) first;
                AudioSpectrum.Judgement judgement = (AudioSpectrum.Judgement) second;
                NativeVideoView.recordProbe(view, id, judgement);
            }
        }
    }

    public ViewPairRunnable(NativeVideoView view, Object first, Object second, int mode) {
        super();
        this.mode = mode;
        this.view = view;
        this.first = first;
        this.second = second;
    }
}
