/*
 * Binds one answer button's click to a static OverlayManager handler. The manager, the button's
 * index, the correct answer's index and the shared button and answer lists are captured at
 * construction. onClick passes them unchanged, plus the clicked view, so one listener class serves
 * grid and vertical layouts for both setup and update.
 */
package app.flashcard.callbacks;

import android.view.View;

import java.util.List;

import my.velrovo.app.flashcard.OverlayManager;

// Forwards a click to one of four OverlayManager handlers, chosen by mode.
public final class OverlayClickListener implements View.OnClickListener {
   public final int mode;
   public final OverlayManager manager;
   public final int index;
   public final int correctIndex;
   public final List buttons;
   public final List answers;

   public OverlayClickListener(OverlayManager manager, int index, int correctIndex, List buttons, List answers, int mode) {
      this.mode = mode;
      this.manager = manager;
      this.index = index;
      this.correctIndex = correctIndex;
      this.buttons = buttons;
      this.answers = answers;
   }

   @Override
   public final void onClick(View view) {
      // Modes 0 to 2 map to fixed handlers; any other value, such as 3 or -1, reaches
      // onVerticalAnswerSetupClick.
      switch(this.mode) {
      case 0:
         OverlayManager.onGridAnswerUpdateClick(this.manager, this.index, this.correctIndex, this.buttons, this.answers, view);
         break;
      case 1:
         OverlayManager.onVerticalAnswerUpdateClick(this.manager, this.index, this.correctIndex, this.buttons, this.answers, view);
         break;
      case 2:
         OverlayManager.onGridAnswerSetupClick(this.manager, this.index, this.correctIndex, this.buttons, this.answers, view);
         break;
      default:
         OverlayManager.onVerticalAnswerSetupClick(this.manager, this.index, this.correctIndex, this.buttons, this.answers, view);
      }

   }
}
