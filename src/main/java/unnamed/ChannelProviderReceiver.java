/*
 * Broadcast receiver for the ANT channel provider's state-change action that records the
 * advertised channel count and passes the change to two overridable hooks.
 * onChannelProviderStateChanged runs for every matching broadcast, while onNewChannelsAvailable
 * runs only when the broadcast flags new channels. sendChannelsAvailable emits the same action
 * from this app.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ChannelProviderReceiver extends ReceiverIntentListener {

  /**
   * Extra holding the number of ANT channels available.
   */
  public static final String EXTRA_NUM_CHANNELS_AVAILABLE =
      "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE";

  /**
   * Extra telling whether new channels are available.
   */
  public static final String EXTRA_NEW_CHANNELS_AVAILABLE =
      "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE";
  /**
   * Action broadcast when the channel provider state changes.
   */
  public static final String ACTION_CHANNELS_AVAILABLE =
      "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED";

  static final class BooleanHolder {

    int availableChannels = 0;

    private BooleanHolder() {
    }
  }

  /**
   * Holds the last reported channel count; writes to it go through this object's monitor.
   */
  private final BooleanHolder lock = new BooleanHolder();

  @Override
  final public void onReceive2(String action, Intent intent) {
    if (action.equals(ACTION_CHANNELS_AVAILABLE)) {
      // Missing extras default to false and 0, so a broadcast without them counts as no new
      // channels and zero available.
      final boolean newChanAvailable = intent.getBooleanExtra(EXTRA_NEW_CHANNELS_AVAILABLE, false);
      final int numAvailable = intent.getIntExtra(EXTRA_NUM_CHANNELS_AVAILABLE, 0);
      synchronized (lock) {
        lock.availableChannels = numAvailable;
      }
      onChannelProviderStateChanged(newChanAvailable, numAvailable);
      if (newChanAvailable) {
        onNewChannelsAvailable(numAvailable);
      }
    }
  }

  protected void onNewChannelsAvailable(int numAvailable) {

  }

  protected void onChannelProviderStateChanged(boolean hasChannels, int numAvailable) {

  }

  @Override
  final public void addActions(IntentFilter filter) {
    filter.addAction(ACTION_CHANNELS_AVAILABLE);
  }

  /**
   * Only the count extra is sent, so receivers read the new-channels flag as false:
   * sendChannelsAvailable(context, 3) leads to onChannelProviderStateChanged(false, 3) and no
   * onNewChannelsAvailable call.
   */
  static void sendChannelsAvailable(Context context, int numAvailable) {
    final Intent intent = new Intent(ChannelProviderReceiver.ACTION_CHANNELS_AVAILABLE);
    intent.putExtra(ChannelProviderReceiver.EXTRA_NUM_CHANNELS_AVAILABLE, numAvailable);
    context.sendBroadcast(intent);
  }
}
