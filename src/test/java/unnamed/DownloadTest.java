/*
 * Runs FileDownloader and StringDownloader against a local BackendServer and checks completion,
 * progress, error kinds and the file left on disk. The downloaders call back from their own
 * threads, so the callbacks only append to a thread-safe progress list and a blocking queue of
 * outcomes. The test thread polls that queue with a 10 s timeout. A fresh server starts before
 * each test and stops after it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Written on the downloader's thread and read on the test thread, so the list must be
     * thread-safe.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * Holds each download's outcome, whether a File, a String or a DownloadErrorKind, so one poll
     * serves every kind of result.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private Context context;
    private File target;

    private final FileDownloader.FileDownloadObserver fileObserver = new FileDownloader.FileDownloadObserver() {
        @Override public void onProgressChanged(int value) { progress.add(value); }
        // Failures and completions share one queue, so the test sees whichever outcome arrives.
        @Override public void onDownloadFailed(DownloadErrors.DownloadErrorKind errno) { results.add(errno); }
        @Override public void onDownloadComplete(File file) { results.add(file); }
    };

    @Before
    public void setUp() throws Exception {
        BackendServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // The firmware subdirectory is never created by the test, so the downloader must create
        // it.
        target = new File(context.getFilesDir(), "firmware/image.bin");
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void downloadsAFileWithProgress() throws Exception {
        FileDownloader downloader = new FileDownloader(BackendServer.baseUrl() + "/files/firmware.bin", target, context, fileObserver);
        // start() only reports that the download began; completion arrives later through the
        // observer.
        assertTrue(downloader.start().isOk());
        assertEquals(target, results.poll(10, TimeUnit.SECONDS));
        // The server serves the stub file, so the saved copy must match it byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/files/firmware.bin").toPath()), Files.readAllBytes(target.toPath()));
        // The last progress report must be 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void aMissingFileFailsAsAServerErrorAndLeavesNoFile() throws Exception {
        new FileDownloader(BackendServer.baseUrl() + "/files/missing.bin", target, context, fileObserver).start();
        // A missing path maps to SERVER_ERROR, and target.exists() then shows that no partial file
        // was left.
        assertEquals(DownloadErrors.DownloadErrorKind.SERVER_ERROR, results.poll(10, TimeUnit.SECONDS));
        assertFalse(target.exists());
    }

    @Test
    public void downloadsAStringAndReportsAConnectionError() throws Exception {
        String base = BackendServer.baseUrl();
        StringDownloader.StringCallback callback = new StringDownloader.StringCallback() {
            @Override public void onProgressChanged(int value) { progress.add(value); }
            @Override public void onDownloadFailed(DownloadErrors.DownloadErrorKind errno) { results.add(errno); }
            @Override public void onDownloadComplete(String result) { results.add(result); }
        };
        new StringDownloader(base + "/help", context, callback).task.start();
        // The help stub's body contains its own path, so finding "/help" shows the right page
        // arrived.
        assertTrue(String.valueOf(results.poll(10, TimeUnit.SECONDS)).contains("/help"));

        // With the server stopped, nothing listens at the old address, and that must surface as
        // CONNECTION_ERROR.
        BackendServer.stop();
        new StringDownloader(base + "/help", context, callback).task.start();
        assertEquals(DownloadErrors.DownloadErrorKind.CONNECTION_ERROR, results.poll(10, TimeUnit.SECONDS));
    }
}
