/*
 * Di2 device plugin that keeps a set of status flags still to be requested from the device and
 * publishes them through ackChannel. The constructor seeds the set with 13 flags. Each received
 * page type removes the flags it answers and restarts a delayed Runnable that adds them back after
 * that group's refresh delay, so each group is asked for again periodically. After each decoded
 * page, a posted task encodes the remaining flags into the broadcast data and passes the page to
 * the listener. The pendingRequests monitor guards the set across the page handler and all the
 * Runnables.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import unnamed.ShimanoAntSlaveStatusPage.AntSlaveStatusFlag;

public final class ShimanoDi2Pcc extends AntCustomDevice {

  private static final Logger logger = new Logger("ANTCustomPccShimanoDi2");
  /**
   * Refresh delays in milliseconds per request group: battery 600000, system status 60000, current
   * speeds 5000, maximum speeds and adjustments 3600000 each, suspension 60000.
   */
  public static final long BATTERY_DELAY = TimeUnit.MINUTES.toMillis(10);
  public static final long SYSTEM_STATUS_DELAY = TimeUnit.MINUTES.toMillis(1);
  public static final long SPEEDS_CURRENT_DELAY = TimeUnit.SECONDS.toMillis(5);
  public static final long SPEEDS_MAX_DELAY = TimeUnit.MINUTES.toMillis(60);
  public static final long ADJUSTMENT_DELAY = TimeUnit.MINUTES.toMillis(60);
  public static final long SUSPENSION_DELAY = TimeUnit.MINUTES.toMillis(1);

  /**
   * Status flags that are still waiting to be requested from the device.
   */
  private final PendingRequests pendingRequests = new PendingRequests();

  /**
   * Besides holding the flag set, the instance is the lock on which the Runnables and the page
   * handler synchronize.
   */
  static final class PendingRequests {

    private PendingRequests() {
      // An EnumSet keeps each flag at most once, so re-adding a flag that is still pending changes
      // nothing.
      requestedMessages = EnumSet.noneOf(AntSlaveStatusFlag.class);
    }

    final Set<AntSlaveStatusFlag> requestedMessages;
  }

  /**
   * Runs only when handleDeviceTypeSpecific posts it, BATTERY_DELAY after a battery-level page,
   * and puts the battery flag back into the pending set.
   */
  private final Runnable batteryLevelRequest =

      new Runnable() {
        @Override
        public void run() {
          logger.verbose("run requesting BatteryLevelData");

          synchronized (pendingRequests) {
            pendingRequests.requestedMessages.add(
                ShimanoAntSlaveStatusPage.AntSlaveStatusFlag.BATTERY_INDICATOR);
          }
        }
      };

  /**
   * Posted SPEEDS_CURRENT_DELAY after a battery-level page, so while such pages keep arriving the
   * current speeds are requested again every 5 seconds.
   */
  private final Runnable speedsCurrentRequest =

      new Runnable() {
        @Override
        public void run() {
          logger.verbose("run requesting SpeedsCurrentData");

          synchronized (pendingRequests) {
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.FRONT_SPEEDS_CURRENT);
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.REAR_SPEEDS_CURRENT);
          }
        }
      };

  /**
   * Re-adds both maximum-speed flags 60 minutes after a bike status page.
   */
  private final Runnable speedsMaxRequest =

      new Runnable() {
        @Override
        public void run() {
          logger.verbose("run requesting SpeedsMaxData");

          synchronized (pendingRequests) {
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.FRONT_SPEEDS_MAX);
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.REAR_SPEEDS_MAX);
          }
        }
      };

  private final Runnable systemStatusRequest =
      new Runnable() {
        @Override
        public void run() {
          logger.verbose("run requesting SystemStatusData");

          synchronized (pendingRequests) {
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.SYSTEM_STATUS);
          }
        }
      };

  /**
   * Re-adds all six front and rear adjustment flags, the same six that the adjustment page clears.
   */
  private final Runnable adjustmentRequest =

      new Runnable() {
        @Override
        public void run() {
          logger.verbose("run requesting GearShiftingAdjustmentData");

          synchronized (pendingRequests) {
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.FRONT_ADJUSTMENT_CURRENT);
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.REAR_ADJUSTMENT_CURRENT);
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.FRONT_ADJUSTMENT_MIN);
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.REAR_ADJUSTMENT_MIN);
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.FRONT_ADJUSTMENT_MAX);
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.REAR_ADJUSTMENT_MAX);
          }
        }
      };

  private final Runnable suspensionRequest =
      new Runnable() {
        @Override
        public void run() {
          logger.verbose("run requesting SuspensionStatusData");

          synchronized (pendingRequests) {
            pendingRequests.requestedMessages.add(AntSlaveStatusFlag.SUSPENSION_POSITION);
          }
        }
      };

  public interface DataPageListener {

    void onPage(ShimanoDataPage page);
  }

  private final DataPageListener listener;

  public ShimanoDi2Pcc(
      Context context,
      SensorConnectionParams params,
      AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver,
      DataPageListener listener) {
    super(context, params, deviceStateChangeReceiver, ChannelConfig.DI2);
    this.listener = listener;
    // Every group starts pending, so the first encoded status page asks for all 13 flags at once.
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.BATTERY_INDICATOR);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.FRONT_ADJUSTMENT_CURRENT);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.FRONT_ADJUSTMENT_MAX);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.FRONT_ADJUSTMENT_MIN);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.FRONT_SPEEDS_CURRENT);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.FRONT_SPEEDS_MAX);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.REAR_ADJUSTMENT_CURRENT);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.REAR_ADJUSTMENT_MAX);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.REAR_ADJUSTMENT_MIN);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.REAR_SPEEDS_CURRENT);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.REAR_SPEEDS_MAX);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.SUSPENSION_POSITION);
    pendingRequests.requestedMessages.add(AntSlaveStatusFlag.SYSTEM_STATUS);
  }

  @Override
  protected final Logger getLogger() {
    return logger;
  }

  @Override
  protected final String getPluginPrintableName() {
    return "Shimano Di2";
  }

  @Override
  protected final void handleDeviceTypeSpecific(final AntDataPayload payload) {

    // A page that cannot be decoded is logged and dropped: no flags change, no timer restarts and
    // the listener is not called.
    final ShimanoDataPage page = ShimanoDataPageFactory.create(payload.getPayload());
    if (page == null) {
      logger.error("processDeviceTypeSpecificPage ShimanoDataPageFactory.create() FAILED");
      return;
    }
    final ShimanoDataPage.PageType pageType = page.getPageType();
    logger.verbose("processDeviceTypeSpecificPage", pageType, payload);

    // The received page satisfies its pending requests; schedule the next request for them
    synchronized (pendingRequests) {
      switch (pageType) {
        // This one page type answers three groups, each with its own timer. Example: such a page
        // at time 0 clears the current speed, battery and system status flags; current speeds come
        // back at 5 s, system status at 60 s and battery at 10 minutes.
        case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.FRONT_SPEEDS_CURRENT);
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.REAR_SPEEDS_CURRENT);
          // Removing before posting keeps at most one queued Runnable per group, so repeated pages
          // push the deadline back instead of stacking duplicates.
          handler.removeCallbacks(speedsCurrentRequest);
          handler.postDelayed(speedsCurrentRequest, SPEEDS_CURRENT_DELAY);

          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.BATTERY_INDICATOR);
          handler.removeCallbacks(batteryLevelRequest);
          handler.postDelayed(batteryLevelRequest, BATTERY_DELAY);

          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.SYSTEM_STATUS);
          handler.removeCallbacks(systemStatusRequest);
          handler.postDelayed(systemStatusRequest, SYSTEM_STATUS_DELAY);
          break;
        case BIKE_STATUS:
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.FRONT_SPEEDS_MAX);
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.REAR_SPEEDS_MAX);
          handler.removeCallbacks(speedsMaxRequest);
          handler.postDelayed(speedsMaxRequest, SPEEDS_MAX_DELAY);
          break;
        case GEAR_SHIFTING_ADJUSTMENT:
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.FRONT_ADJUSTMENT_CURRENT);
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.REAR_ADJUSTMENT_CURRENT);
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.FRONT_ADJUSTMENT_MIN);
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.REAR_ADJUSTMENT_MIN);
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.FRONT_ADJUSTMENT_MAX);
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.REAR_ADJUSTMENT_MAX);
          handler.removeCallbacks(adjustmentRequest);
          handler.postDelayed(adjustmentRequest, ADJUSTMENT_DELAY);
          break;
        case SUSPENSION_STATUS:
          pendingRequests.requestedMessages.remove(AntSlaveStatusFlag.SUSPENSION_POSITION);
          handler.removeCallbacks(suspensionRequest);
          handler.postDelayed(suspensionRequest, SUSPENSION_DELAY);
          break;
        // Other page types leave flags and timers unchanged but still reach the listener.
        default:
          break;
      }
    }

    // Update the callback listeners last
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            // Encoding and the listener call both run under the set's lock, so the broadcast
            // matches the flags at that moment, and a slow listener holds off the request
            // Runnables until it returns.
            synchronized (pendingRequests) {
              // Send the flags that are still pending
              final byte[] payload = ShimanoAntSlaveStatusPage.encode(pendingRequests.requestedMessages);
              ackChannel.setBroadcastData(payload);

              // The page comes from the enclosing call; by now the flags it answered are already
              // gone from the broadcast data.
              listener.onPage(page);
            }
          }
        });
  }
}
