/*
 * Wraps one of two deferred tasks as a Kotlin Function0, chosen by the integer kind. Kind 0 passes
 * the target AiPreflightGate to its playback-idle handler and returns Unit. Any other kind treats
 * the target as a ShareManager and returns a share-provider authority string built from a package
 * name.
 */
package com.renrelix.native_video_player.logic;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import v4.ShareManager;

public final class DeferredAction implements Function0 {
   public final int kind;
   public final Object target;

   public DeferredAction(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
         case 0:
            AiPreflightGate.onPlaybackIdle((AiPreflightGate)this.target);
            return Unit.INSTANCE;
         default:
            ShareManager sharePlusManager = (ShareManager)this.target;
            Context context = sharePlusManager.preferredContext;
            // preferredContext wins, and fallbackContext is used only when it is null.
            if (context == null) {
               context = sharePlusManager.fallbackContext;
            }

            String authority = context.getPackageName() + ".flutter.share_provider";
            return authority;
      }
   }
}
