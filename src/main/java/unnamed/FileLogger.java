/*
 * Buffers log lines in memory as quoted CSV and saves them to a dated file on a background thread.
 * Once more than 2000 entries are pending and no save is running, log hands the list to a new
 * LogSaver and starts a fresh list. The saver halves the file if it has grown past maxSizeMb,
 * appends its entries and prunes old files. It then clears saveThread so the next save can start.
 * The pending list and saveThread are shared through the LogBuffer monitor.
 */
package unnamed;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class FileLogger {

  private Handler handler;
  private SimpleDateFormat dateFormat;
  private LogBuffer buffer;
  private File directory;
  private String prefix;
  private float maxSizeMb;
  private int maxFiles;

  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

  /**
   * Lines go to prefix.<day>.csv in directory; a file above maxSizeMb is halved, and only the last
   * maxFiles files are kept.
   */
  public FileLogger(File directory, String prefix, float maxSizeMb, int maxFiles) {
    this.directory = directory;
    this.prefix = prefix;
    this.maxSizeMb = maxSizeMb;
    this.maxFiles = maxFiles;
    this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    this.buffer = new LogBuffer();
    this.buffer.pending = new ArrayList<String>();
    directory.mkdirs();
  }

  final void log(int level, String tag, String message) {
    synchronized (buffer) {
      // The buffer's minLevel starts at the int default 0, so levels 2 to 6 from Logger all pass
      // unless it is raised.
      if (level >= buffer.minLevel) {
        // While a saver is still running, the list keeps growing; it is handed off at the first
        // log call after that saver finishes.
        if (buffer.pending.size() > 2000) {
          synchronized (buffer) {
            if (buffer.saveThread == null) {
              // The saver takes over the current list and log switches to a new one, so the two
              // threads never share a list.
              buffer.saveThread = new LogSaver(buffer.pending);
              buffer.pending = new ArrayList<String>();
              buffer.saveThread.start();
            }
          }
        }
        final StringBuilder builder = new StringBuilder();
                // Each entry is one line of four quoted fields, e.g. "12:03:04:005","5","Net","[7]
                // timeout".
                builder.append("\"").append(TIME_FORMAT.format(new Date(System
						.currentTimeMillis()))).append("\",");
        builder.append("\"").append(level).append("\",");
        builder.append("\"").append(tag).append("\",");
        builder.append("\"").append(message).append("\"\n");
        buffer.pending.add(builder.toString());
      }
    }
  }
  /** Delete "old" log files. */
  final void purgeOldLogFiles() {
    final File directory = this.directory;
    final String logFilePrefix = this.prefix;
    final int maxLogFiles = this.maxFiles;

    // Files whose modification time is later than now are deleted before the remaining files are
    // counted.
    long now = System.currentTimeMillis();
    final File[] futureFiles = listLogFiles(directory, logFilePrefix);
    for (final File file : futureFiles) {
      if (file.lastModified() > now) {
        final boolean delete = file.delete();
        if (delete) {
                    new StringBuilder("purgeOldLogFiles FUTURE delete OK ").append(file);
        } else {
                    new StringBuilder("purgeOldLogFiles FUTURE delete FAILED ").append(file);
        }
      }
    }
    // Listed again after that deletion. With names of the form prefix.yyyy-MM-dd.csv, name order
    // is date order, so the first deleteCount files are the oldest days: five files with maxFiles
    // 3 delete the first two.
    final File[] files = listLogFiles(directory, logFilePrefix);
    final int deleteCount = Math.max(files.length - maxLogFiles, 0);
    new StringBuilder("purgeOldLogFiles deleting ").append(deleteCount).append(" of ").append(files.length).append(" files");
    for (int i = 0; i < deleteCount; ++i) {
      final File file = files[i];
      final boolean delete = file.delete();
      if (delete) {
                new StringBuilder("purgeOldLogFiles delete OK ").append(file);
      } else {
                new StringBuilder("purgeOldLogFiles delete FAILED ").append(file);
      }
    }
  }
  private static File[] listLogFiles(final File directory, final String prefix) {
    final FilenameFilter filter = new FilenameFilter() {
      @Override
	  public final boolean accept(final File dir, final String name) {
        return name.startsWith(prefix) && name.endsWith(".csv");
      }
    };
    // listFiles returns null if the directory cannot be listed; an empty array is returned instead
    // so callers can loop without a check.
    final File[] files = directory.listFiles(filter);
    if (files != null) {
      Arrays.sort(files);
    } else {
      return new File[0];
    }
    return files;
  }

  public interface LogListener {
  }

  /**
   * State shared between log and the saver thread, guarded by its own monitor. saveThread is
   * non-null while a save is running.
   */
  static final class LogBuffer {
	    int minLevel;
	    List<String> pending;
	    LogSaver saveThread;
	  }

  final class LogSaver extends Thread {

	  private final LogListener listener;
	    private final List<String> entries;

	    public LogSaver(final List<String> entries) {
	      this.entries = entries;
	      this.listener = null;
	    }
    @Override
	public final void run() {
      final long started = Duration.monotonicMillis();
      final String now = Timestamp2.now().formatWith(dateFormat);
      // The file's day comes from when the save runs, not from when the entries were logged.
      final String filename = FileLogger.this.prefix + "." + now + ".csv";

      final File logFile = new File(FileLogger.this.directory, filename);

      FileWriter writer = null;
      try {
        // Integer division into megabytes of 1,000,000 bytes happens before the float conversion,
        // so a 2,900,000-byte file counts as 2.
        float length = logFile.length() / 1000 / 1000;
        if (length > FileLogger.this.maxSizeMb) {
                    new StringBuilder("saveLogFile file size max reached ").append(length)
                        .append("mb, halving ").append(logFile);
          // Halving keeps the file's last lines, and the append below adds the new entries after
          // them.
          halveFile(logFile);
          length = logFile.length() / 1000 / 1000;
        }

                new StringBuilder("saveLogFile writing ").append(this.entries.size())
                    .append(" entries to ").append(logFile).append(" ").append(length).append("KB");

        // Opened in append mode, so every save on the same day adds to one file.
        writer = new FileWriter(logFile, true);
        for (String s : this.entries) {
          writer.write(s);
        }
        writer.close();
      } catch (IOException e) {
                new StringBuilder("saveLogFile (write) ").append(e.getMessage());
        e.printStackTrace();
      } finally {
        if (writer != null) {
          try {
            writer.close();
          } catch (IOException e) {
                        new StringBuilder("saveLogFile (close) ").append(e.getMessage());
            e.printStackTrace();
          }
        }
      }
      final long elapsed = Duration.millisSince(started);
            new StringBuilder("saveLogFile took ").append(elapsed).append("ms");

      FileLogger.this.purgeOldLogFiles();

      // Clearing saveThread under the buffer lock lets the next log call past the 2000-entry
      // threshold start another saver.
      synchronized (buffer) {
        buffer.saveThread = null;
      }

      if (this.listener != null) {
        FileLogger.this.handler.post(new Runnable() {
          @Override
		public final void run() {
          }
        });
      }
    }
    private static void halveFile(File inFile) {
      long linesToRemove = inFile.length() / 100 / 2;
      File outFile = new File(inFile.getAbsolutePath() + ".tmp");
      int count = 0;
      BufferedReader br = null;
      PrintWriter out = null;
      try {
        br = new BufferedReader(new FileReader(inFile));
        out = new PrintWriter(new FileWriter(outFile));
        String line;
        int linesRead = 0;
        while ((line = br.readLine()) != null) {
          if (linesRead > linesToRemove) {
            out.println(line);
            ++count;
          }
          ++linesRead;
        }
                new StringBuilder("half deleted first ").append(linesToRemove).append(" lines, ").append(count)
                    .append(" lines remain");
      } catch (Exception e) {
                new StringBuilder("half ").append(e.getMessage());
        e.printStackTrace();
      } finally {
        if (br != null)
          try {
            br.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        if (out != null)
          out.close();
      }
      // The original is replaced only when both files exist. If the rename fails after the delete,
      // the kept lines remain only in the .tmp file.
      if (inFile.exists() && outFile.exists()) {
        if (!inFile.delete()) {
                    new StringBuilder("delete FAILED").append(inFile);
        }
        if (!outFile.renameTo(inFile)) {
                    new StringBuilder("renameTo FAILED").append(inFile).append(" ").append(outFile);
        }
      }
    }
  }

}
