/*
 * Drives a trainer through a ByteParser. The constructor binds the parser back to this trainer,
 * onStart connects it, and onConnected sends the connect command from commandMap; subclasses fill
 * the command, response and error maps and parse replies in onDataReceived. A dropped or closed
 * link pauses or halts the session and, when firstRun and ready both hold, schedules onStart again
 * after 5 seconds on a single-thread executor. setFeatureValue turns slope changes into a clamped
 * resistance command, and stopDevice and disconnect clear ready.
 */
package unnamed;

import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Base for trainers driven by command/response byte frames.
public class TrainerBase extends Trainer implements GattListener {
  private final static String TAG = TrainerBase.class.getSimpleName();
  protected final byte headerByte = -16; //header is (byte)0xf0;
  protected final byte responseByte = 0;
  protected final byte errorByte = 0;
  /**
   * Filled by subclasses. An id missing from commandMap makes get return null, and that null is
   * passed to the parser as is.
   */
  protected HashMap<ConsoleCommand.CommandId, ConsoleCommand> commandMap = new HashMap<>();
  protected HashMap<ConsoleCommand.CommandId, ConsoleCommand> responseMap = new HashMap<>();
  protected HashMap<ConsoleCommand.CommandId, ConsoleCommand> errorMap = new HashMap<>();
  protected ResponseData lastResponse = null;
  protected ByteParser commandSender = null;
  protected String name = "";

  private ScheduledFuture scheduledTask;
  protected Timer timer = null;

  protected final int minLoad = 1;
  /**
   * Resistance ceiling. It stays 5 until a subclass replaces it, and setFeatureValue both scales
   * and clamps with it.
   */
  protected int maxLoad = 5;
  protected final int minResistance = -10, maxResistance = 10, defaultResistance = 5;
  protected float slope3 = 0.0F;

  protected boolean connected = false;
  protected boolean dataStarted = false;

  public TrainerBase(String device) {
    super();
    this.name = device;
    commandSender = new ByteParser(this.name);
    commandSender.trainer = this;
    // ready starts false, so scheduleDisconnect schedules no reconnect until the trainer is marked
    // ready.
    this.ready = false;
    this.active = true;
  }

  private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

  @Override
  public void onStart() {
    commandSender.connect();
  }

  @Override
  public void stopDevice() {
    if (timer != null) {
      timer.cancel();
    }
    this.ready = false;
    commandSender.stop();
    connected = false;
  }

  @Override
  public void startDevice() {
  }

  @Override
  public void onReset() {
  }

  @Override
  public final void readSensors() {
  }

  @Override
  public final void notifyNewWorkout() {
    super.notifyNewWorkout();
  }

  @Override
  public final void onConnected() {
    if (this.commandMap.containsKey(ConsoleCommand.CommandId.DKN_SEND_CONNECT)) {
      commandSender.send(commandMap.get(ConsoleCommand.CommandId.DKN_SEND_CONNECT));
    } else {
      commandSender.send(commandMap.get(ConsoleCommand.CommandId.SEND_CONNECT));
    }
  }

  @Override
  public final void onDisconnected() {
    super.pause();
    scheduleDisconnect();

  }

  @Override
  public final void onConnectionClosed() {
    super.halt();
    if (lastResponse != null) {
      // Only distance carries a value here, taken from the last data reply; every other field is
      // -1.
      super.emitSample((short) -1, (int) lastResponse.getDistance(), -1, -1, -1, (float) -1, (short) -1);
    }
    scheduleDisconnect();
  }

  // Calls onStart again after 5 seconds, replacing any pending attempt.
  private void scheduleDisconnect() {
    // A reconnect is scheduled only when firstRun and ready both hold. Cancelling the earlier
    // future keeps at most one attempt pending.
    if (firstRun && ready) {

      if (scheduledTask != null) {
        scheduledTask.cancel(true);
        scheduledTask = null;
      }
      scheduledTask = executor.schedule(new Runnable() {
        @Override
        public void run() {
          TrainerBase.this.onStart();
        }
      }, 5, TimeUnit.SECONDS);
    }
  }

  @Override
  public void setFeatureValue(Trainer.Feature feature, float value) {
    super.setFeatureValue(feature, value);
    if (feature == Trainer.Feature.FEATURE_SLOPE) {
      // Only a changed slope sends a command. A positive slope uses the factor (maxLoad - 5) / 10:
      // with maxLoad 15 and slope 2 that gives 5 + 1.0 * 2 = 7. A negative slope sets the factor
      // to 0, giving 5. The result is then clamped to 1..maxLoad.
      if (previousSlope != slope) {
        if (slope < 0.0F) {
          slope3 = 0F;
          if (slope3 < 0.0F) {
            slope3 *= -1.0F;
          }
        } else if (slope > 0.0F) {
          slope3 = (float) (maxLoad - 5) / (float) 10;
        }
        int resistance = (int) (5 + (slope3 * slope));

        if (resistance <= 0) {
          resistance = 1;
        } else if (resistance > maxLoad) {
          resistance = maxLoad;
        }
        commandSender.sendCommandWithValue(commandMap.get(ConsoleCommand.CommandId.SEND_SET_RESISTANCE), resistance);
      }
    }
  }

  @Override
  public void onDataReceived(byte[] data) {
  }

  public final void disconnect() {
    commandSender.disconnect();
    ready = false;
  }
}
