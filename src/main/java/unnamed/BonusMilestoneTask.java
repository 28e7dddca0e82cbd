package unnamed;

import android.widget.TextView;

/**
 * Worker class for the milestones.
 *
 */
final class BonusMilestoneTask implements Runnable { 
  /**
   * text holder view.
   */
  final TextView view;
  /**
   * the count.
   */
  final int count;
  /**
   * the parent bonus object.
   */
  final VideoPlayer.BonusTracker bonus;
  /**
   * Store values in instance fields.
   * 
   * @param view used for the counter
   * @param count the count index
   * @param bonus the related counter
   */
  BonusMilestoneTask(VideoPlayer.BonusTracker bonus, TextView view, int count) {
    this.bonus = bonus;
    this.view = view;
    this.count = count;
  }
  @Override
  public void run() {
    if (view != null) {
      // The milestone message takes the count as a string argument. A null view skips the update.
      final String text = bonus.getResources().getString(
          AppResources3.StringResources.kinos_bonus_message_milestone, 
          String.valueOf(count));
      view.setText(text);
    }
  }
}
