/*
 * Formats log messages and forwards them, with a numeric level, to one static FileLogger sink
 * shared by every instance. Each level method returns early if the static level or the instance's
 * minLevel exceeds that method's threshold. Otherwise it builds the text with formatMessage and
 * passes it along with the constructor tag. Nothing is written while the sink is null.
 */
package unnamed;

import java.text.DecimalFormat;

public class Logger {

  private static FileLogger sink;

  private static boolean assertionsEnabled = false;
  private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
  /**
   * Static threshold shared by all loggers. With 5, warn and error pass their checks, while
   * verbose, info and debug return early.
   */
  private static int level = 5;
  private static boolean includeThreadId = true;
  /**
   * -1 passes every instance check, since each compares it with > 3, > 4, > 5 or <= 2.
   */
  private int minLevel = -1; // not set

  /**
   * Sets the sink that every Logger writes to; null stops the output.
   */
  public static synchronized void setSink(FileLogger fileLogger) {
    sink = fileLogger;
  }

  public final synchronized String getTag() {
    return this.tag;
  }

  private final String tag;

  public interface TagSource {
    String getTag();
  }

  final class FixedTag implements TagSource {

    final String tag;

    public FixedTag(String tag) {
      this.tag = tag;
    }
    @Override
	public final String getTag() {
      return this.tag;
    }
  }

  public Logger(String tag) {
    // Spaces become hyphens, so "Data Logger" reaches the sink as "Data-Logger".
    this.tag = tag.replaceAll(" ", "-");
  }

  private TagSource tagSource;

  public final synchronized Logger withTag(String tag) {
    // This tag is not the one sent to the sink; formatMessage writes it into the text as "[tag]".
    this.tagSource = new FixedTag(tag);
    return this;
  }

  public final synchronized void info(Object... objects) {
    // VERBOSE=2, DEBUG=3, INFO=4, WARN=5, ERROR=6, or ASSERT=7
    if (level > 3 || this.minLevel > 3) {
      return;
    }

    final String text = formatMessage(this.tagSource, objects);

    if (sink != null) {
      sink.log(3, this.tag, text);
    }
  }

  public final synchronized void infoIf(boolean condition, Object... objects) {
    if (condition) {
      this.info(objects);
    } else {
      // When the condition is false, the same objects are logged as an error instead.
      this.error(objects);
    }
  }

  public final synchronized void error(Object... objects) {
    if (Logger.level > 6 || this.minLevel > 3) {
      return;
    }

    final String text = formatMessage(this.tagSource, objects);

    if (sink != null) {
      sink.log(6, this.tag, text);
    }
  }

  public final synchronized void logStackTrace(Object... objects) {
    this.error(objects);
    try {
      // Throwing and catching prints the caller's current stack trace to standard error without
      // stopping execution.
      throw new Exception("Logger Stack Trace");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final synchronized void debug(Object... objects) {
    if (Logger.level > 4 || this.minLevel > 4) {
      return;
    }

    final String text = formatMessage(this.tagSource, objects);

    if (sink != null) {
      sink.log(4, this.tag, text);
    }
  }

  public final synchronized void debugIf(boolean condition, Object... objects) {
    if (condition) {
      this.debug(objects);
    } else {
      this.error(objects);
    }
  }

  public final synchronized void verbose(Object... objects) {
    if (!isVerboseEnabled()) {
      return;
    }

    final String message = formatMessage(this.tagSource, objects);

    if (sink != null) {
      sink.log(2, this.tag, message);
    }
  }
  public final synchronized boolean isVerboseEnabled() {
    return Logger.level <= 2 && this.minLevel <= 2;
  }
  public final synchronized void verboseIf(boolean condition, Object... objects) {
    if (condition) {
      this.verbose(objects);
    } else {
      this.error(objects);
    }
  }

  public final synchronized void warn(Object... objects) {
    if (Logger.level > 5 || this.minLevel > 5) {
      return;
    }

    final String text = formatMessage(this.tagSource, objects);

    if (sink != null) {
      sink.log(5, this.tag, text);
    }
  }

  private static String formatMessage(TagSource tagSource, Object... objects) {
    final StringBuilder buffer = new StringBuilder();
    if (Logger.includeThreadId) {
      buffer.append("[").append(Thread.currentThread().getId()).append("] ");
    }
    if (tagSource != null) {
      buffer.append("[").append(tagSource.getTag()).append("] ");
    }
    // Example: on thread 12 with tag x, warn("late", 1.5f) produces "[12] [x] late 1.50"; trim
    // removes the trailing space.
    for (Object object : objects) {
      // Floats and Doubles are rounded to two decimals by the shared DecimalFormat.
      if (object instanceof Float || object instanceof Double) {
        buffer.append(Logger.decimalFormat.format(object)).append(" ");
      } else {
        buffer.append(String.valueOf(object)).append(" ");
      }
    }
    final String text = buffer.toString().trim();
    return text;
  }

  private static synchronized void assertFail(Object... objects) {
    final String message = formatMessage(null, objects);

    if (Logger.assertionsEnabled) {
      // Throws only when assertionsEnabled is set; otherwise the formatted message is discarded.
      throw new AssertionError(message);
    }
  }
  public static synchronized void fail(Object... objects) {
    Logger.assertFail(objects);
  }
}
