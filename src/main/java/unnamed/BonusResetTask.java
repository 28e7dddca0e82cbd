/*
 * Returns the counter view to normal weight and its default colour, undoing what BonusFlashTask
 * applies. The change is posted to the activity's UI thread, so run may be called from a
 * background thread.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;

/**
 * Counter reset runnable.
 *
 */
final class BonusResetTask implements Runnable {
  /**
   * bonus object.
   */
  final VideoPlayer.BonusTracker bonus;
  
  /**
   * object constructor.
   * 
   * @param bonus reference this is from
   */
  BonusResetTask(VideoPlayer.BonusTracker bonus) {
    this.bonus = bonus;
  }
  
  @Override
  public void run() {
    ((Activity) bonus.player.activity).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (bonus.player.counterView != null) {
          bonus.player.counterView.setTypeface(null, Typeface.NORMAL);
          bonus.player.counterView.setTextColor(bonus.getResources().getColor(
              AppResources3.ColorIds.kinoCounterDefault)); 
        }
      }
    });
  }
}
