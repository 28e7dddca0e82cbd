package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrilia.api.helper.JalriliaApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * The firmware check: the server's newest firmware for the device is compared with the revision
 * the device reports, and a newer image is fetched through the app's own downloader.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void newerFirmwareIsFoundAndDownloaded() throws Exception {
        TestBackend recorder = new TestBackend();
        JalriliaApplication app = TestBackend.start();
        recorder.client(app).authenticate();
        assertEquals("ready", recorder.next());

        BlockingQueue<String[]> required = new LinkedBlockingQueue<>();
        DeviceInfoChecker checker = new DeviceInfoChecker(app, ProductType.WAHOO_TICKR) {
            @Override
            protected void onFirmwareUpgradeRequired(String version, String url) {
                required.add(new String[]{version, url});
            }
        };
        String name = DeviceInfoChecker.productName(checker.productType);
        assertTrue(checker.checkUpgrade(checker.apiClient.newRequest().withParam("legacy", "1")
                .withParam("device_name", name).build(), "2.1.0"));
        assertTrue(checker.checkUpgrade(checker.apiClient.newRequest().withParam("legacy", "1")
                .withParam("device_name", name).build(), "2.0.9"));
        String[] newer = required.poll(10, TimeUnit.SECONDS);
        assertEquals("2.1.0", newer[0]);
        assertTrue("the up-to-date revision is not reported", required.isEmpty());

        FirmwareFile image = new FirmwareFile(newer[0], newer[1]);
        File file = image.getFile(app, FirmwareFile.FirmwareFileKind.BIN);
        BlockingQueue<Object> done = new LinkedBlockingQueue<>();
        assertTrue(new FileDownloader(image.getUrl(FirmwareFile.FirmwareFileKind.BIN), file, app,
                new FileDownloader.FileDownloadObserver() {
                    @Override public void onProgressChanged(int progress) { }
                    @Override public void onDownloadFailed(DownloadErrors.DownloadErrorKind kind) { done.add(kind); }
                    @Override public void onDownloadComplete(File f) { done.add(f); }
                }).start().isOk());
        assertEquals(file, done.poll(10, TimeUnit.SECONDS));
        assertEquals(Files.size(new File("stubs/backend/files/firmware.bin").toPath()), file.length());
        assertFalse("no revision, no check", checker.checkUpgrade(null, null));
    }
}
