/*
 * Forwards each audio focus change code from AudioManager to NativeVideoView.handleAudioFocus,
 * together with the view given at construction.
 */
package com.renrelix.native_video_player;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final NativeVideoView view;

    public AudioFocusListener(NativeVideoView view) {
        this.view = view;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        NativeVideoView.handleAudioFocus(focusChange, view);
    }
}
