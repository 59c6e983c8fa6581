/*
 * Tracks silent reconnects for one stream with three pieces of state: an attempt count, whether a
 * retry is scheduled, and whether sound stays muted. A failure schedules at most one retry at a
 * time, using a delay from ReconnectPlan. The caller then reports onRetryFired when the timer runs
 * and onRecovered once playback works again. Switching URL or reopening from outside cancels a
 * pending retry and re-arms the mute.
 */
package com.renrelix.native_video_player.logic;

public final class ReconnectGate {
   private int attempt;
   private boolean holdMute;
   private boolean retryPending;

   public final void armMute() {
      this.holdMute = true;
   }

   public final void cancelWait() {
      this.retryPending = false;
   }

   public final int getAttempt() {
      return this.attempt;
   }

   public final boolean getHoldMute() {
      return this.holdMute;
   }

   public final boolean getRetryPending() {
      return this.retryPending;
   }

   public final void onDifferentUrl() {
      this.attempt = 0;
      this.retryPending = false;
      this.holdMute = true;
   }

   public final void onExternalReopen() {
      this.retryPending = false;
      this.holdMute = true;
   }

   /**
    * Returns null while a retry is already pending, or on the ninth failure in a row because it
    * would exceed MAX_SILENT. Otherwise it returns the delay, so the third failure gives 4000 ms.
    */
   public final Long onFailure() {
      if (this.retryPending) {
         return null;
      } else {
         int next = this.attempt + 1;
         if (next > ReconnectPlan.MAX_SILENT) {
            return null;
         } else {
            this.attempt = next;
            this.retryPending = true;
            this.holdMute = true;
            return ReconnectPlan.INSTANCE.delayMs(next);
         }
      }
   }

   /**
    * Consumes the mute flag, so only the first call after it was armed returns true.
    */
   public final boolean onNewSoundAllowed() {
      if (this.holdMute) {
         this.holdMute = false;
         return true;
      } else {
         return false;
      }
   }

   public final void onRecovered() {
      this.attempt = 0;
      this.retryPending = false;
   }

   public final boolean onRetryFired() {
      if (this.retryPending) {
         this.retryPending = false;
         return true;
      } else {
         return false;
      }
   }
}
