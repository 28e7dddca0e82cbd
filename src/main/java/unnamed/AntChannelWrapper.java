/*
 * Thin wrapper over an ANT AntChannel that turns status and version requests into plain results.
 * Remote and command failures are logged and reported as null. A missing channel status becomes
 * ChannelState.INVALID, so isTracking and isSearchingOrTracking answer false instead of throwing
 * when the channel cannot be queried.
 */
package unnamed;

import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;

public final class AntChannelWrapper {

  private static final Logger logger = new Logger("ANTChannel");

  final AntChannel channel;

  public AntChannelWrapper(AntChannel channel) {
    this.channel = channel;
  }

  public final boolean isSearchingOrTracking() {
    ChannelState cs = getChannelState();
    return cs == ChannelState.SEARCHING || cs == ChannelState.TRACKING;
  }

  public final boolean isTracking() {
    ChannelState cs = getChannelState();
    return cs == ChannelState.TRACKING;
  }

  public final void open(int deviceType, int hardwareNumber, int tranType)
      throws RemoteException, AntCommandFailedException {
    // The ChannelId takes hardwareNumber first, then deviceType and tranType, and is set before
    // open() is called; unlike the status queries, failures here reach the caller as exceptions.
    ChannelId cid = new ChannelId(hardwareNumber, deviceType, tranType);
    channel.setChannelId(cid);
    channel.open();
  }

  public final void release() {
    logger.debug("release");
    channel.release();
  }

  /**
   * Returns null on either failure, so callers must check for null before reading the version.
   */
  public final AntVersionMessage requestAntVersion() {
    try {
      return channel.requestAntVersion();
    } catch (RemoteException e) {
      logger.error("requestAntVersion RemoteException", e);
      e.printStackTrace();
      return null;
    } catch (AntCommandFailedException e) {
      logger.error("requestAntVersion AntCommandFailedException", e);
      e.printStackTrace();
      return null;
    }
  }

  private ChannelStatusMessage getChannelStatusMessage() {
    try {
      return channel.requestChannelStatus();
    } catch (RemoteException e) {
      logger.error("getChannelStatusMessage RemoteException", e);
      e.printStackTrace();
      return null;
    } catch (AntCommandFailedException e) {
      logger.error("getChannelStatusMessage AntCommandFailedException", e);
      e.printStackTrace();
      return null;
    }
  }

  /**
   * A failed request and a message without a state both map to INVALID, so callers never receive
   * null and every failed query counts as neither searching nor tracking.
   */
  private ChannelState getChannelState() {
    final ChannelState newState;
    final ChannelStatusMessage stat = getChannelStatusMessage();
    if (stat == null) {
      logger.error("getChannelState getChannelStatusMessage FAILED");
      newState = ChannelState.INVALID;
    } else {
      final ChannelState maybeNull = stat.getChannelState();
      if (maybeNull == null) {
        logger.error("getChannelState getChannelState FAILED");
        newState = ChannelState.INVALID;
      } else {
        newState = maybeNull;
      }
    }
    return newState;
  }
}
