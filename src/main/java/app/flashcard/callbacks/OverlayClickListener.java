package app.flashcard.callbacks;

import android.view.View;

import java.util.List;

import my.velrovo.app.flashcard.OverlayManager;

// Forwards a click to one of four OverlayManager handlers, chosen by mode.
public final class OverlayClickListener implements View.OnClickListener {
   public final int mode;
   public final OverlayManager manager;
   public final int first;
   public final int second;
   public final List firstList;
   public final List secondList;

   /**
    * Mode comes last here but first among the fields. Every handler gets both ints and both lists
    * as given, then the clicked view.
    */
   public OverlayClickListener(OverlayManager manager, int first, int second, List firstList, List secondList, int mode) {
      this.mode = mode;
      this.manager = manager;
      this.first = first;
      this.second = second;
      this.firstList = firstList;
      this.secondList = secondList;
   }

   @Override
   public final void onClick(View view) {
      List firstItems;
      List secondItems;
      // Modes 0 to 2 each pick one handler; any other value, not just 3, falls through to the
      // vertical setup handler.
      switch(this.mode) {
      case 0:
         firstItems = this.firstList;
         secondItems = this.secondList;
         OverlayManager.onGridAnswerUpdateClick(this.manager, this.first, this.second, firstItems, secondItems, view);
         break;
      case 1:
         firstItems = this.firstList;
         secondItems = this.secondList;
         OverlayManager.onVerticalAnswerUpdateClick(this.manager, this.first, this.second, firstItems, secondItems, view);
         break;
      case 2:
         firstItems = this.firstList;
         secondItems = this.secondList;
         OverlayManager.onGridAnswerSetupClick(this.manager, this.first, this.second, firstItems, secondItems, view);
         break;
      default:
         firstItems = this.firstList;
         secondItems = this.secondList;
         OverlayManager.onVerticalAnswerSetupClick(this.manager, this.first, this.second, firstItems, secondItems, view);
      }

   }
}
