/*
 * Adapts NativeVideoView.allowsAiUpscale to a two-argument Kotlin function: both arguments are
 * unboxed as Integer and passed with the view placed between them.
 */
package com.renrelix.native_video_player;

import kotlin.jvm.functions.Function2;

public final class ViewIntPairFunction implements Function2 {
    public final NativeVideoView view;

    public ViewIntPairFunction(NativeVideoView view) {
        this.view = view;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int v1 = (Integer) p1;
        int v2 = (Integer) p2;
        return NativeVideoView.allowsAiUpscale(v1, view, v2);
    }
}
