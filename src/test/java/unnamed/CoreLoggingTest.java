/*
 * Covers the two file loggers: the text logger, which writes warnings through a shared sink as
 * quoted CSV into one dated file, and the registered data loggers, which write gzip-compressed CSV
 * rows under their column names. Both keep static state, so the teardown clears the sink and the
 * directory after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreLoggingTest {

    @After
    public void tearDown() {
        // Without this reset, one test's sink or directory would leak into the next.
        Logger.setSink(null);
        DataLogger.setDirectory(null);
    }

    @Test
    public void warningsReachTheLogFileInBatches() throws Exception {
        // The application sets the sink when it starts.
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        // The space in the name comes out as a hyphen in each row, as "Speed-Sensor".
        final Logger logger = new Logger("Speed Sensor");
        // This debug call must not produce a row, because the first row is expected to be the
        // warning with i = 0.
        logger.debug("below the level");
        for (int i = 0; i <= 2001; i++) {
            logger.warn("speed", 1.5f, i);
        }

        List<String> lines = null;
        // Writes land in batches on another thread, so this polls every 20 ms for up to about 4 s
        // until the single file has at least 2001 rows, the last ending " 2000".
        for (int tries = 0; tries < 200 && (lines == null || lines.size() < 2001
                || !lines.get(2000).endsWith(" 2000\"")); tries++) {
            Thread.sleep(20);
            final File[] files = dir.listFiles();
            if (files != null && files.length == 1) {
                lines = Files.readAllLines(files[0].toPath());
            }
        }
        assertEquals(2001, lines.size());
        // A row holds the quoted time, the level "5", the name and the message, with the float
        // formatted as 1.50.
        assertTrue(lines.get(0), lines.get(0).matches(
                "\"[0-9:]+\",\"5\",\"Speed-Sensor\",\"\\[[0-9]+\\] speed 1\\.50 0\""));
        assertTrue(dir.listFiles()[0].getName().matches("app\\.\\d{4}-\\d\\d-\\d\\d\\.csv"));
    }

    @Test
    public void dataLoggerWritesRowsUnderItsColumns() throws Exception {
        final File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // This logger is registered before any directory is set, so it never creates gps.csv.gz.
        final DataLogger unlogged = DataLogger.register("gps", "time", "lat");
        DataLogger.setDirectory(dir);
        // A second logger named "gps" writes to gps-1.csv.gz instead.
        final DataLogger logger = DataLogger.register("gps", "time", "hPa");
        logger.write(new Object[] {1000L, 1013.25});
        // An empty row writes nothing, so only one data line follows the header.
        logger.write(new Object[] {});
        DataLogger.unregister(logger);
        DataLogger.unregister(unlogged);

        assertFalse(new File(dir, "gps.csv.gz").exists());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new FileInputStream(new File(dir, "gps-1.csv.gz")))))) {
            assertEquals("time,hPa", in.readLine());
            assertEquals("1000,1013.25", in.readLine());
            assertEquals(null, in.readLine());
        }
    }
}
