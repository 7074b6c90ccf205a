/*
 * Pairs a manager with an int selector in a Runnable; the action is picked only when run is
 * called, not at construction.
 */
package app.flashcard.callbacks;

import my.velrovo.app.flashcard.OverlayManager;

// Runs one of two OverlayManager actions, chosen by mode.
public final class OverlayManagerTask implements Runnable {
   public final int mode;
   public final OverlayManager manager;

   public OverlayManagerTask(OverlayManager manager, int mode) {
      this.mode = mode;
      this.manager = manager;
   }

   @Override
   public final void run() {
      // Only 0 calls hideOverlayTask; any other value calls shuffleAnswersTask.
      switch(this.mode) {
      case 0:
         OverlayManager.hideOverlayTask(this.manager);
         break;
      default:
         OverlayManager.shuffleAnswersTask(this.manager);
      }

   }
}
