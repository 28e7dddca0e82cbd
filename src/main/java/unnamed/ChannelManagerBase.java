/*
 * Base for an ANT channel manager that receives adapter, channel and channel-provider events and
 * turns them into overridable hooks. Each event handler logs the event through getLogger and, for
 * most events, hands the work to logger.post as a Runnable that calls the hook. Data messages are
 * wrapped as broadcast, acknowledged or burst messages before reaching onDataMessage, and channel
 * events are decoded to an EventCode for onEventCode. All hooks are empty here, so a subclass
 * receives only what it overrides. Static helpers extract RSSI and describe failures and scan
 * states for logging.
 */
package unnamed;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public abstract class ChannelManagerBase {

  protected final LogHandler logger = LogHandler.create("ANTChannelManager");

  protected final ChannelConfig channelConfig;

  /**
   * Only the new-channels case is forwarded; the count is logged but not passed to the
   * onNewChannelsAvailable hook.
   */
  protected final ChannelProviderReceiver channelProviderReceiver =
      new ChannelProviderReceiver() {

        @Override
        final protected void onNewChannelsAvailable(int numAvailable) {
          getLogger().verbose("<< ANT onNewChannelsAvailable", numAvailable);
          ChannelManagerBase.this.onNewChannelsAvailable();
        }
      };

  final protected IAntAdapterEventHandler adapterEventHandler =
      new IAntAdapterEventHandler() {
        @Override
        public final void onBackgroundScanStateChange(final BackgroundScanState state) {
          getLogger().verbose("<< ANT onBackgroundScanStateChange", describeScanState(state));
          // describeScanState logs a null state as "null"; that state is then dropped, so
          // onBackgroundScanStateChange2 never receives null.
          if (state != null) {
            //noinspection Convert2Lambda
            logger.post(
                new Runnable() {

                  @Override
                  public final void run() {
                    onBackgroundScanStateChange2(state);
                  }
                });
          }
        }

        @SuppressWarnings("MethodWithMoreThanThreeNegations")
        @Override
        public final void onBurstStateChange(final BurstState state) {
          getLogger().verbose("<< ANT onBurstStateChange", state);
          // A null burst state is dropped; otherwise the hook runs without the state, so a
          // subclass learns only that it changed.
          if (state != null) {
            //noinspection Convert2Lambda
            logger.post(
                new Runnable() {

                  @Override
                  public final void run() {
                    onBurstStateChange2();
                  }
                });
          }
        }

        @Override
        public final void onEventBufferSettingsChange(final EventBufferSettings ebs) {
          // Event buffer and library config changes are only logged; no hook is called for them.
          getLogger().verbose("<< ANT onEventBufferSettingsChange", ebs);
        }

        @Override
        public final void onLibConfigChange(final LibConfig libConfig) {
          getLogger().verbose("<< ANT onLibConfigChange", libConfig);
        }
      };

  /**
   * Returns null when the message has no extended data or the extended data object is missing, so
   * callers must handle a null RSSI.
   */
  protected static Rssi getRssi(final DataMessage message) {
    final boolean hasExtend = message.hasExtendedData();
    if (hasExtend) {
      final ExtendedData extendedData = message.getExtendedData();
      if (extendedData != null) {
        return extendedData.getRssi();
      }
    }
    return null;
  }

  /**
   * Broadcast, acknowledged and burst data all arrive here as DataMessage; the default ignores
   * them.
   */
  protected void onDataMessage(final DataMessage message) {

  }

  final protected IAntChannelEventHandler channelEventHandler =
      new IAntChannelEventHandler() {

        @Override
        public final void onChannelDeath() {
          getLogger().verbose("<< onChannelDeath");
          //noinspection Convert2Lambda
          logger.post(
              new Runnable() {
                @Override
                public final void run() {
                  onChannelDeath2();
                }
              });
        }

        @SuppressWarnings({"MethodWithMoreThanThreeNegations", "MethodWithMultipleLoops"})
        @Override
        public final void onReceiveMessage(final MessageFromAntType antMsgType,
                                           final AntMessageParcel messageParcel) {
          // Messages with a null type or a null parcel are ignored without logging.
          if (antMsgType != null && messageParcel != null) {
            switch (antMsgType) {
              case BROADCAST_DATA: {
                getLogger().verbose("<< ANT onReceiveMessage ", antMsgType);

                //noinspection Convert2Lambda
                logger.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        // The parcel is wrapped inside the posted Runnable, so parsing happens
                        // when that Runnable runs.
                        onDataMessage(new BroadcastDataMessage(messageParcel));
                      }
                    });
                break;
              }
              case ACKNOWLEDGED_DATA: {
                getLogger().verbose("<< ANT onReceiveMessage ", antMsgType);
                //noinspection Convert2Lambda
                logger.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        onDataMessage(new AcknowledgedDataMessage(messageParcel));
                      }
                    });
                break;
              }
              case BURST_TRANSFER_DATA: {
                getLogger().verbose("<< ANT onReceiveMessage ", antMsgType);
                //noinspection Convert2Lambda
                logger.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        onDataMessage(new BurstTransferDataMessage(messageParcel));
                      }
                    });
                break;
              }
              case CHANNEL_EVENT:
                // Unlike data messages, the event is decoded before posting, so the Runnable
                // captures only the EventCode.
                final ChannelEventMessage eventMessage = new ChannelEventMessage(messageParcel);
                final EventCode eventCode = eventMessage.getEventCode();
                // With assertions disabled a null code is passed on to onEventCode unchanged.
                assert eventCode != null;
                getLogger().verbose("<< ANT onReceiveMessage ", antMsgType, eventCode);
                //noinspection Convert2Lambda
                logger.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        onEventCode(eventCode);
                      }
                    });
                break;
              // Channel status replies are logged only and reach no hook.
              case CHANNEL_STATUS:
                final ChannelStatusMessage channelMsg = new ChannelStatusMessage(messageParcel);
                getLogger().verbose("<< ANT ChannelStatusMessage", channelMsg.getChannelState());
                break;
              default:
                break;
            }
          }
        }
      };

  protected void onBackgroundScanStateChange2(final BackgroundScanState state) {
  }

  protected void onBurstStateChange2() {
  }

  protected void onEventCode(EventCode eventCode) {

  }

  protected void onChannelDeath2() {
  }

  protected void onNewChannelsAvailable() {

  }

  public ChannelManagerBase(ChannelConfig channelConfig) {
    this.channelConfig = channelConfig;
  }

  /**
   * Subclasses supply the logger for the verbose event traces; the logger field above is used here
   * only for post.
   */
  protected abstract Logger getLogger();

  /**
   * Builds a short text for logging. Only a CHANNEL_RESPONSE failure appends the response code,
   * which prints as "null" when the exception carries no response message; any other reason yields
   * just the attempted message type and the reason, separated by a space.
   */
  protected static String describeFailure(final AntCommandFailedException e) {
    final MessageFromHostType messageType = e.getAttemptedMessageType();
    final String s;
    AntCommandFailureReason reason = e.getFailureReason();
    if (reason == AntCommandFailureReason.CHANNEL_RESPONSE) {
      final ChannelResponseMessage responseMessage = e.getResponseMessage();
      final ResponseCode responseCode =
          responseMessage == null ? null : responseMessage.getResponseCode();
      //noinspection StringConcatenationMissingWhitespace
      s = messageType + " " + reason + " " + responseCode;
    } else {
      //noinspection StringConcatenationMissingWhitespace
      s = messageType + " " + reason;
    }
    return s;
  }

  /**
   * In-progress is tested before configured, so a scan that is both reports "InProgress";
   * "Nothing" means neither flag is set.
   */
  protected static String describeScanState(final BackgroundScanState state) {
    return state == null
        ? "null"
        : state.isInProgress()
            ? "InProgress"
            : state.isConfigured() ? "Configured" : "Nothing";
  }
}
