/*
 * Runs a stop step and then a clear step, each shielded from RuntimeException. It reports true
 * only when clear finishes without throwing, so a failure in stop alone does not change the
 * result.
 */
package com.renrelix.native_video_player.logic;

import kotlin.jvm.functions.Function0;

public final class VideoRelease {
   public static final VideoRelease INSTANCE = new VideoRelease();

   private VideoRelease() {
   }

   public final boolean attempt(Function0 stop, Function0 clear) {
      boolean result = false;

      // A failing stop must not keep the clear step from running
      try {
         stop.invoke();
      } catch (RuntimeException ignored) {
      }

      try {
         clear.invoke();
         result = true;
      } catch (RuntimeException ignored) {
      }

      return result;
   }
}
