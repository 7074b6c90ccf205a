/*
 * Adapts a Kotlin no-argument function into a Runnable whose run forwards it to a static
 * OverlayManager invoker.
 */
package app.flashcard.callbacks;

import kotlin.jvm.functions.Function0;

import my.velrovo.app.flashcard.OverlayManager;

// Hands the callback to one of two OverlayManager invokers, chosen by mode.
public final class CallbackTask implements Runnable {
   public final int mode;
   public final Function0 callback;

   public CallbackTask(Function0 callback, int mode) {
      this.mode = mode;
      this.callback = callback;
   }

   @Override
   public final void run() {
      // Only mode 0 selects invokeActionOnUi; any other value, such as 1 or -1, selects
      // invokeAction.
      switch(this.mode) {
      case 0:
         OverlayManager.invokeActionOnUi(this.callback);
         break;
      default:
         OverlayManager.invokeAction(this.callback);
      }

   }
}
