/*
 * Maps a source frame rate to an ordered list of target refresh rates. It then searches display
 * modes that share the current mode's physical size for ones within 0.1 Hz of each target in turn.
 * The first target with any match decides the result: null if the current mode is among the
 * matches, otherwise the nearest match. Null also results when the feature is disabled, there are
 * no modes, the rate has no targets, or the current mode is unknown.
 */
package com.renrelix.native_video_player.logic;

import kotlin.collections.CollectionsKt;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Picks a display mode at the current resolution whose refresh rate suits the source frame rate. */
public final class FrameRateMatch {

    public static final FrameRateMatch INSTANCE = new FrameRateMatch();

    private FrameRateMatch() {
    }

    public final List<Float> preferredHz(float sourceFps) {

        // Rates outside 10..120 fps get no targets, so pick returns null.
        if (sourceFps < 10.0F || sourceFps > 120.0F) {
            return CollectionsKt.emptyList();
        }
        // near allows ±0.5, and this check runs before the 25 fps one. So 24.5 fps maps here,
        // while 24.6 fps is 0.6 from 24 and 0.4 from 25 and so takes the 25 branch. Rates between
        // bands, such as 40 fps, fall through to an empty list.
        if (near(sourceFps, 23.976F) || near(sourceFps, 24.0F)) {
            return CollectionsKt.listOf(new Float[]{24.0F, 23.976F});
        }
        if (near(sourceFps, 25.0F)) {
            return CollectionsKt.listOf(new Float[]{50.0F, 25.0F});
        }
        if (near(sourceFps, 29.97F) || near(sourceFps, 30.0F)) {
            // List order is priority: a 30 fps source prefers a 59.94 Hz mode first, and 30 Hz
            // only if nothing matches earlier entries.
            return CollectionsKt.listOf(new Float[]{59.94F, 60.0F, 29.97F, 30.0F});
        }
        if (near(sourceFps, 50.0F)) {
            return CollectionsKt.listOf(50.0F);
        }
        if (near(sourceFps, 59.94F) || near(sourceFps, 60.0F)) {
            return CollectionsKt.listOf(new Float[]{59.94F, 60.0F});
        }
        return CollectionsKt.emptyList();
    }

    public final DisplayModeOption pick(boolean enabled, float sourceFps, List<DisplayModeOption> modes, int currentModeId) {
        modes.getClass();
        if (!enabled || modes.isEmpty()) {
            return null;
        }
        List<Float> targets = preferredHz(sourceFps);
        if (targets.isEmpty()) {
            return null;
        }
        DisplayModeOption currentMode = null;
        for (DisplayModeOption mode : modes) {
            if (mode.getId() == currentModeId) {
                currentMode = mode;
                break;
            }
        }
        // Without a current mode of positive size there is no resolution to match.
        if (currentMode == null || currentMode.getPhysicalWidth() <= 0 || currentMode.getPhysicalHeight() <= 0) {
            return null;
        }
        List<DisplayModeOption> sameResolution = new ArrayList<>();
        for (DisplayModeOption candidate : modes) {
            if (candidate.getPhysicalWidth() == currentMode.getPhysicalWidth() && candidate.getPhysicalHeight() == currentMode.getPhysicalHeight()) {
                sameResolution.add(candidate);
            }
        }
        Iterator<Float> targetIterator = targets.iterator();
        while (true) {
            if (!targetIterator.hasNext()) {
                return null;
            }
            float target = targetIterator.next();
            List<DisplayModeOption> closest = new ArrayList<>();
            for (DisplayModeOption mode : sameResolution) {
                // The 0.1 Hz window lets nearby rates share modes. A 60.0 Hz mode is 0.06 from
                // 59.94 and so matches both targets, and a 24 Hz mode likewise matches 23.976.
                if (Math.abs(mode.getRefreshHz() - target) <= 0.1F) {
                    closest.add(mode);
                }
            }
            // A target with no matching mode moves on to the next target.
            if (closest.isEmpty()) continue;
            // Already on a matching mode: nothing to switch.
            for (DisplayModeOption mode : closest) {
                // Staying on the current mode wins whenever it matches the earliest satisfiable
                // target, even if later targets have other modes.
                if (mode.getId() == currentModeId) {
                    return null;
                }
            }
            DisplayModeOption best = null;
            Iterator<DisplayModeOption> candidates = closest.iterator();
            if (candidates.hasNext()) {
                best = candidates.next();
                float bestDistance = Math.abs(best.getRefreshHz() - target);
                while (candidates.hasNext()) {
                    DisplayModeOption next = candidates.next();
                    float distance = Math.abs(next.getRefreshHz() - target);
                    // Only a strictly smaller distance replaces the best, so ties keep the earlier
                    // mode. For target 59.94, a 59.94 Hz mode (0.0) beats a 60.0 Hz mode (0.06).
                    if (Float.compare(bestDistance, distance) > 0) {
                        best = next;
                        bestDistance = distance;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
    }

    private final boolean near(float a, float b) {
        return Math.abs(a - b) <= 0.5F;
    }
}
