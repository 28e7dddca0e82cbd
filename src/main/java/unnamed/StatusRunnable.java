package unnamed;

import android.view.View;

/**
 * A runner implementation that sets a status message.
 *
 */
public final class StatusRunnable implements Runnable {
  final VideoPlayer player;
  final String text;
  
  /**
   * Creates a new instance.
   *
   * @param text the text to display in the player status area
   */
  public StatusRunnable(VideoPlayer player, final String text) {
    this.player = player;
    this.text = text;
  }

  @Override
  public void run() {
    // Only a GONE message view is made visible. An INVISIBLE one stays hidden.
    if (player.messageView.getVisibility() == View.GONE) {
      player.messageView.setVisibility(View.VISIBLE);
    }
    player.messageView.setText(text);
    player.subtitleView.setText(text);
    // messageListener must be set, because every status text is also passed to it.
    player.messageListener.onMessage(text);
  }
}
