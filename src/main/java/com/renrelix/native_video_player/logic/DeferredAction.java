package com.renrelix.native_video_player.logic;

import android.content.Context;

import functions.Invokable;
import v4.ShareManager;

public final class DeferredAction implements Invokable {
   public final int kind;
   public final Object target;

   /**
    * Kind 0 needs an AiPreflightGate target. Any other kind needs a ShareManager, or the cast
    * fails.
    */
   public DeferredAction(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
         case 0:
            return AiPreflightGate.onPlaybackIdle((AiPreflightGate)this.target);
         default:
            ShareManager sharePlusManager = (ShareManager)this.target;
            // The preferred context wins and the fallback is used only when it is null.
            Context context = sharePlusManager.preferredContext;
            if (context == null) {
               context = sharePlusManager.fallbackContext;
            }

            // The authority is the package name with ".flutter.share_provider" appended.
            String authority = context.getPackageName() + ".flutter.share_provider";
            return authority;
      }
   }
}
