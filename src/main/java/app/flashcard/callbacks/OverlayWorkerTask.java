/*
 * Pairs an OverlayWorker with an int selector in a Runnable; the static worker method is chosen
 * each time run executes.
 */
package app.flashcard.callbacks;

import my.velrovo.app.flashcard.OverlayWorker;

// Runs one of two OverlayWorker actions, chosen by mode.
public final class OverlayWorkerTask implements Runnable {
   public final int mode;
   public final OverlayWorker worker;

   public OverlayWorkerTask(OverlayWorker worker, int mode) {
      this.mode = mode;
      this.worker = worker;
   }

   @Override
   public final void run() {
      // Only 0 calls hideOverlay; any other value calls showNoQuestionsOverlay.
      switch(this.mode) {
      case 0:
         OverlayWorker.hideOverlay(this.worker);
         break;
      default:
         OverlayWorker.showNoQuestionsOverlay(this.worker);
      }

   }
}
