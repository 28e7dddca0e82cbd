/*
 * Writes comma-separated rows to a gzip-compressed file per logger while a logging directory is
 * set. register gives each logger a unique name in a shared static registry. If a directory is set
 * at that moment, it also opens name.csv.gz and writes the column names as the first row. write
 * appends rows to the open writer, and unregister flushes and closes it and frees the name. The
 * registry is guarded by its own monitor, and each logger's writer by its LogState monitor.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Logs data rows to a CSV file when registered
 */
public final class DataLogger {

  private final Logger logger;
  private final String name;
  private final String[] columns;
  /**
   * Holds the open writer. While it is null, rows are dropped; every access locks this object.
   */
  private final LogState state = new LogState();

  private DataLogger(String name, String[] columns) {
    this.name = name;
    this.columns = columns;
    this.logger = new Logger("DataLogger-" + this.name);
  }
  public static DataLogger register(String name, String... columns) {
    final DataLogger logger;
    { int tries = 1;
      // Makes the name unique by appending a counter to the already suffixed name: if "gps" and
      // "gps-1" are taken, the tries give "gps-1" and then "gps-1-2".
      while (REGISTRY.loggers.get(name) != null) {
        name = name + "-" + (tries++);
      }
    }
    logger = new DataLogger(name, columns);

    LOG.debug("register", name, "as", logger);
    synchronized (REGISTRY) {
      REGISTRY.loggers.put(name, logger);
      // The directory is read only when the logger registers, so setting it later opens no files
      // for loggers already registered.
      if (REGISTRY.directory != null) {
        final File loggingDirectory = REGISTRY.directory;
        synchronized (logger.state) {
          if (logger.state.writer != null) {
            logger.logger.debug("startLogging already started");
          } else {
            logger.logger.debug("startLogging");

            final File file = new File(loggingDirectory, logger.name + ".csv.gz");
            try {
              final FileOutputStream fileOutputStream = new FileOutputStream(file);
              final GZIPOutputStream stream = new GZIPOutputStream(new BufferedOutputStream(fileOutputStream));
              logger.state.writer = new OutputStreamWriter(stream);
              // The String[] is passed as the varargs array itself, so each column name becomes
              // one field of the header row.
              logger.write(logger.columns);

            } catch (FileNotFoundException e) {
              // On either failure the writer stays null, so this logger's later write calls
              // discard their rows.
              logger.logger.error("startLogging FileNotFoundException", e);
              e.printStackTrace();
            } catch (IOException e) {
              logger.logger.error("startLogging IOException", e);
              e.printStackTrace();
            }
          }
        }
      }
    }
    return logger;
  }
  public final void write(Object... values) {
    synchronized (state) {
      if (values.length == 0) {
        logger.error("write invalid empty values");
      } else if (state.writer != null) {
        final StringBuilder builder = new StringBuilder();
        // Joins the values with commas and ends with a newline, with no quoting: write(1, 2.5,
        // null) yields "1,2.5,null\n".
        for (int i = 0; i < values.length - 1; ++i) {
          builder.append(values[i]).append(',');
        }
        final StringBuilder stringBuilder = builder.append(values[values.length - 1]).append("\n");
        try {
          state.writer.write(stringBuilder.toString());
        } catch (IOException e) {
          logger.error("write IOException", e);
          e.printStackTrace();
        }
      }
    }
  }

  /** Loggers registered from now on write their rows to name.csv.gz in directory; null stops it. */
  public static void setDirectory(File directory) {
    synchronized (REGISTRY) {
      REGISTRY.directory = directory;
    }
  }

  /** Closes the logging output stream. */
  public static void unregister(DataLogger dataLogger) {
    LOG.debug("unregister", dataLogger);
    synchronized (dataLogger.state) {
      if (dataLogger.state.writer == null) {
        dataLogger.logger.debug("stopLogging already stopped");
      } else {
        dataLogger.logger.debug("stopLogging");
        try {
          // The close below still runs when flush fails.
          dataLogger.state.writer.flush();
        } catch (IOException e) {
          dataLogger.logger.error("stopLogging IOException (flush)", e);
          e.printStackTrace();
        }
        try {
          dataLogger.state.writer.close();
        } catch (IOException e) {
          dataLogger.logger.error("stopLogging IOException (close)", e);
          e.printStackTrace();
        }
        // Clearing the writer turns later write calls into no-ops, and a second unregister only
        // logs that logging already stopped.
        dataLogger.state.writer = null;
      }
    }
    synchronized (REGISTRY) {
      // Removing the name lets a later register reuse it without a suffix.
      final DataLogger removed = REGISTRY.loggers.remove(dataLogger.name);
      if (removed == null) {
        LOG.error("unregister", dataLogger, "not found");
      }
    }
  }

  @Override
  public final String toString() {
    return "DataLogger [" + name + ", cols=" + Arrays.toString(columns) + "]";
  }

  private static final Logger LOG = new Logger("DataLogger");

  private static final LoggerRegistry REGISTRY = new LoggerRegistry();

  static final class LoggerRegistry {
    File directory;
    /**
     * Keyed by the unique registered name.
     */
    final Map<String, DataLogger> loggers = new HashMap<String, DataLogger>();
  }

  static final class LogState {
    Writer writer;
  }
}
