/*
 * Decides whether the display behind a context advertises any HDR type, preferring the window
 * manager of the hosting Activity and falling back to the context's window service. Answers true
 * when no display can be found or a runtime exception occurs. Answers false when a display is
 * found but its capabilities are null or list no types.
 */
package com.renrelix.native_video_player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.WindowManager;

public final class PanelHdrSupport {
    // Assumes HDR support whenever the display can't be determined.
    static final boolean panelSupportsHdr(Context context) {
        WindowManager wm;
        Display display;
        Display resolvedDisplay;
        try {
            Activity activity = null;
            Context current = context;
            // Unwrap the context chain to reach the hosting Activity, if any.
            while (current instanceof ContextWrapper) {
                // An Activity is itself a ContextWrapper, so it is tested inside the loop before
                // unwrapping; the loop stops at the first base context that is not a wrapper.
                if (current instanceof Activity) {
                    activity = (Activity) current;
                    break;
                }
                current = ((ContextWrapper) current).getBaseContext();
            }
            if (activity != null && (wm = activity.getWindowManager()) != null) {
                display = wm.getDefaultDisplay();
            } else {
                display = null;
            }
            if (display == null) {
                // Reached when no Activity was found or its window manager gave no display; the
                // service may be null or not a WindowManager, hence the instanceof check.
                Object systemService = context.getSystemService(Context.WINDOW_SERVICE);
                if (systemService instanceof WindowManager) {
                    wm = (WindowManager) systemService;
                } else {
                    wm = null;
                }
                resolvedDisplay = wm != null ? wm.getDefaultDisplay() : null;
            } else {
                resolvedDisplay = display;
            }
            if (resolvedDisplay == null) {
                return true;
            }
            int[] types = null;
            Display.HdrCapabilities caps = resolvedDisplay.getHdrCapabilities();
            if (caps != null) {
                types = caps.getSupportedHdrTypes();
            }
            // Unlike a missing display, null capabilities or an empty type list count as no HDR.
            return types != null && types.length != 0;
        } catch (RuntimeException e) {
            return true;
        }
    }
}
