package unnamed;

import android.graphics.Typeface;

/**
 * Flash worker class.
 *
 */
final class BonusFlashTask implements Runnable {
  /**
   * store related counter.
   */
  final VideoPlayer.BonusTracker bonus;
  
  /**
   * Store related bonus in object.
   * 
   * @param bonus parent bonus
   */
  BonusFlashTask(VideoPlayer.BonusTracker bonus) {
    this.bonus = bonus;
  }

  @Override
  public void run() {
    // Makes the counter bold and switches it to the flash colour. BonusResetTask undoes both. A
    // null counter view is skipped.
    if (bonus.player.counterView != null) {
      bonus.player.counterView.setTypeface(null, Typeface.BOLD);
      bonus.player.counterView.setTextColor(bonus.getResources().getColor(
          AppResources3.ColorIds.kinoCounterFlash));
    }
  }
}
