package unnamed;

import android.widget.TextView;

/**
 * Runner for showing the progress of processing bonus.
 *
 */
final class BonusProgressTask implements Runnable {
  final VideoPlayer.BonusTracker bonus;
  
  /**
   * Store parent bonus when creating callback object.
   * 
   * @param bonus the related counter
   */
  BonusProgressTask(VideoPlayer.BonusTracker bonus) {
    this.bonus = bonus;
  }

  @Override
  public void run() {
    bonus.player.progressBar.setProgress(100);
    final int currentCount = bonus.player.controller.getTotalKilojoules();
    // The counter text only changes when the count grows. lastCount is always stored, so a drop is
    // recorded without touching the text.
    if (currentCount > bonus.player.lastCount) {
      if (bonus.player.counterView != null) {
        bonus.player.counterView.setText(String.valueOf(currentCount));
      }
    }
    bonus.player.lastCount = currentCount;
    final int currentPendingCount = bonus.player.controller.lastStepBonus;
    // Every bonus view gets the enabled colour on each run.
    for (TextView bonusView : bonus.player.bonusViews) {
      bonusView.setTextColor(bonus.getResources().getColor(
          AppResources3.ColorIds.videoProgressBonusEnabled)); 
    }
  }
}
