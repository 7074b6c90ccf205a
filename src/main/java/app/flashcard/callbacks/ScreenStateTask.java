/*
 * Runnable with no state that calls the static ScreenStateReceiver.requestRandomOverlay each time
 * it runs.
 */
package app.flashcard.callbacks;

import my.velrovo.app.flashcard.ScreenStateReceiver;

public final class ScreenStateTask implements Runnable {
   @Override
   public final void run() {
      ScreenStateReceiver.requestRandomOverlay();
   }
}
