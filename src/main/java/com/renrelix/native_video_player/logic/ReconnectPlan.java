/*
 * Holds fixed timing constants for reconnects and start-up buffering. Its pure helpers derive a
 * retry delay, an app-side budget of 180 + 1000 = 1180 ms, and whether a loader should cover the
 * video.
 */
package com.renrelix.native_video_player.logic;

public final class ReconnectPlan {
   public static final long BASE_MS = 1000L;
   public static final long CAP_MS = 8000L;
   public static final int MAX_SILENT = 8;
   public static final ReconnectPlan INSTANCE = new ReconnectPlan();
   public static final int ZAP_SETTLE_MS = 180;
   public static final int STARTUP_TARGET_MS = 2000;
   public static final int BUFFER_FOR_PLAYBACK_MS = 1000;

   private ReconnectPlan() {
   }

   public final int appSideBudgetMs() {
      return ZAP_SETTLE_MS + BUFFER_FOR_PLAYBACK_MS;
   }

   /**
    * Outside a reconnect the loader is always shown. During a reconnect it is shown only until the
    * buffer is ready.
    */
   public final boolean coverWithLoader(boolean reconnecting, boolean bufferReady) {
      boolean result;
      if (!reconnecting) {
         result = true;
      } else {
         result = !bufferReady;
      }

      return result;
   }

   public final long delayMs(int attempt) {
      if (attempt <= 0) {
         return 0L;
      } else {
         // The exponent stops at 3, so attempts 1 to 4 give 1000, 2000, 4000 and 8000 ms, and
         // every later attempt stays at 8000.
         long exp = Math.min(attempt - 1, 3);
         long delay = BASE_MS * (1L << (int)exp);
         return delay <= CAP_MS ? delay : CAP_MS;
      }
   }
}
