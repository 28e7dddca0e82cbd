/*
 * Android Handler that logs each dispatched message at verbose level, tagged with the given tag,
 * before normal dispatch; create binds it to the main thread's looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class LogHandler extends Handler {

  private final Logger logger = new Logger("Handler");

  public LogHandler(Looper looper, String tag) {
    super(looper);
    this.logger.withTag(tag);
    this.logger.verbose(this);
  }

  /**
   * Without a Looper argument, the Handler binds to the calling thread's Looper.
   */
  public LogHandler(String tag) {
    this.logger.withTag(tag);
    this.logger.verbose(this);
  }

  @Override
  public void dispatchMessage(Message msg) {
    this.logger.verbose("dispatchMessage");

    super.dispatchMessage(msg);
  }

  public static LogHandler create(String tag) {
    Looper looper = Looper.getMainLooper();
    return new LogHandler(looper, tag);
  }

}
