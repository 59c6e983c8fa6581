/*
 * Computes a larger buffer size for rendering a video when scaling is on, or returns null when no
 * upscale applies. The factor is the smallest of the box-to-view ratio, each side limit over the
 * video side, and the square root of the pixel ceiling over the video's pixel count.
 */
package com.renrelix.native_video_player.logic;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class VideoSurfaceSize {
   public static final long MAX_PIXELS = 33177600L;
   public static final int MAX_SIDE = 8192;
   public static final VideoSurfaceSize INSTANCE = new VideoSurfaceSize();

   private VideoSurfaceSize() {
   }

   public final VideoSurfaceBuffer forContrast(boolean scaled, int videoWidth, int videoHeight, int viewW, int viewH, int modeW, int modeH) {
      if (!scaled) {
         return null;
      } else {
         int minInput = videoWidth;
         int[] dims = new int[]{videoHeight, viewW, viewH, modeW, modeH};
         int count = dims.length;

         for(int index = 0; index < count; ++index) {
            int element = dims[index];
            minInput = Math.min(minInput, element);
         }

         // A zero or negative dimension in the video, view or mode sizes leaves nothing to
         // compute.
         if (minInput <= 0) {
            return null;
         } else {
            boolean boxLandscape = modeW > modeH;
            boolean swapped;
            // The box is swapped when it and the view differ in orientation; a square box or view
            // counts as portrait.
            if (boxLandscape == viewW > viewH) {
               swapped = false;
            } else {
               swapped = true;
            }

            // Turn the box to the view's orientation
            int boxW = swapped ? modeH : modeW;
            int boxH = swapped ? modeW : modeH;
            double scale = Math.min((double)boxW / (double)viewW, (double)boxH / (double)viewH);
            scale = Math.min(scale, (double)Math.min(boxW, MAX_SIDE) / (double)videoWidth);
            scale = Math.min(scale, (double)Math.min(boxH, MAX_SIDE) / (double)videoHeight);
            scale = Math.min(scale, Math.sqrt(MAX_PIXELS / ((double)videoWidth * (double)videoHeight)));
            // For example, a 1920x1080 video in a 1920x1080 view with a 3840x2160 mode gives box
            // ratio 2, side limits 2 and pixel root 4. The factor is 2, which yields 3840x2160. A
            // factor of 1 or less means no upscale.
            if (scale <= 1.0) {
               return null;
            } else {
               // Clamping stops rounding from pushing a side past the box or 8192, and the product
               // is checked again against MAX_PIXELS.
               int w = RangesKt.coerceIn(MathKt.roundToInt((double)videoWidth * scale), 1, Math.min(boxW, MAX_SIDE));
               int h = RangesKt.coerceIn(MathKt.roundToInt((double)videoHeight * scale), 1, Math.min(boxH, MAX_SIDE));
               return (long)w * (long)h > MAX_PIXELS ? null : new VideoSurfaceBuffer(w, h);
            }
         }
      }
   }
}
