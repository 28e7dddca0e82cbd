/*
 * Runs one firmware check from end to end under Robolectric. It uses a simulated BLE heart-rate
 * peripheral running firmware 2.0.9 and the local backend. The test authenticates a client, turns
 * on BLE on the shadows, starts the shared command queue and opens a sensor connection through a
 * BtleStack whose only active callback records the update report. BLE work and backend replies
 * arrive on other threads, so every check polls through waitFor, which also runs the main looper
 * so that posted callbacks get delivered. The reported version and URL then feed FirmwareFile and
 * FileDownloader, and the download is compared with the backend's served file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jalrilia.api.helper.JalriliaApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import peripheral.BlePeripheral;
import unnamed.Capability.CapabilityType;

/**
 * The firmware check of a connected BLE sensor: the firmware manager reads the bootloader's device
 * information and the firmware revision, the server's newest firmware for that device is newer,
 * and that reaches the stack's owner; the image downloads, and the upgrade stops at the feature
 * check, whose key the app does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    /**
     * Both services are started inside the test and reached statically, so they are stopped here
     * and do not carry into the next test in the same JVM.
     */
    @After
    public void tearDown() {
        BleCommandQueue.stop();
        BackendServer.stop();
    }

    /**
     * Makes at most 300 rounds. Each round advances the paused main looper by 100 ms of virtual
     * time and sleeps 20 ms of real time so that background threads can move, which gives about 30
     * s virtual and 6 s real at most. The final assert checks the condition once more, so a
     * success on the last round still passes, and what names the failure.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void newerFirmwareIsReportedAndTheUpgradeStopsAtTheFeatureCheck() throws Exception {
        TestBackend recorder = new TestBackend();
        JalriliaApplication app = TestBackend.start();
        recorder.client(app).authenticate();
        // "ready" is the first entry the recorder gives once authentication has finished, and
        // everything after needs the authenticated client.
        assertEquals("ready", recorder.next());
        // Both shadows are set before the peripheral and the stack exist, so these see BLE present
        // and the adapter switched on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlePeripheral tickr = new BlePeripheral(app, "C0:FF:EE:00:00:09", "TICKR", BluetoothDevice.DEVICE_TYPE_LE,
                BlePeripheral.HEART_RATE, BlePeripheral.DEVICE_INFO, BlePeripheral.FIRMWARE);
        // This is older than the 2.1.0 the backend offers (asserted below), so an upgrade gets
        // reported.
        tickr.firmware = "2.0.9";
        tickr.powerOn();
        BleCommandQueue.start(); // as the hardware connector starts it with its stacks

        // The stack's callback fills this queue from its own thread while the test thread drains
        // it, so a blocking queue carries the report between them.
        BlockingQueue<String[]> required = new LinkedBlockingQueue<>();
        BtleStack stack = new BtleStack(app, new AntChannelPccBase.ChannelCallbacks() {
            public void onDeviceDiscovered(ConnectionParams params) { }
            public void onDeviceLost(ConnectionParams params) { }
            public void onRssiChanged(ConnectionParams params, int rssi) { }
            public ResultHolder sendCommand(BleScanCallback cb, AntSensors.DeviceKey... keys) { return null; }
            public void onDeviceStateChange(AntChannelPccBase channel, Connector.HardwareStatus status) { }
            public void onChannelAvailable(BleScanCallback cb) { }
            public void onFirmwareUpdateRequired(SensorConnection connection, String version, String url) {
                required.add(new String[]{version, url});
            }
        });
        // Observers append from connection threads while the test reads, hence copy-on-write
        // lists.
        List<CapabilityType> capabilities = new CopyOnWriteArrayList<>();
        List<String> versions = new CopyOnWriteArrayList<>();
        UpgradeStatus.FirmwareVersionListener versionListener = new UpgradeStatus.FirmwareVersionListener() {
            public void onFirmwareVersion(String version) { versions.add(version); }
            public void onFirmwareUpgradeRequired(String newer, String url) { versions.add(newer); }
        };
        SensorConnection connection = stack.requestSensorConnection(
                new BtleConnectionParams("TICKR", tickr.device, AntSensors.BleDeviceKind.HEARTRATE),
                new SensorConnection.SensorConnectionObserver() {
                    public void onCapabilityDetected(SensorConnection c, CapabilityType type) {
                        capabilities.add(type);
                        // The version listener is attached as soon as the capability appears, so
                        // it hears the current version and then the newer one; versions should end
                        // as exactly [current, newer].
                        if (type == CapabilityType.FirmwareVersion) {
                            ((UpgradeStatus) c.getCapability(type)).addFirmwareVersionListener(versionListener);
                        }
                    }
                    public void onConnectionStateChanged(SensorConnection c, Connector.ConnectionState state) { }
                    public void onDeviceError(Connector.ConnectionEvent event) { }
                });
        // Found by the device information the bootloader reports: the request carries no product name.
        waitFor("newer firmware reported", () -> !required.isEmpty());
        // Element 0 is the version and element 1 the download URL, in the order
        // onFirmwareUpdateRequired stored them.
        String[] newer = required.poll();
        assertEquals("2.1.0", newer[0]);
        assertTrue(capabilities.contains(CapabilityType.FirmwareVersion));
        waitFor("version told", () -> versions.size() == 2);
        assertEquals(List.of("2.0.9", "2.1.0"), versions);

        FirmwareFile image = new FirmwareFile(newer[0], newer[1]);
        File file = image.getFile(app, FirmwareFile.FirmwareFileKind.BIN);
        BlockingQueue<Object> done = new LinkedBlockingQueue<>();
        // A true isOk only means the download started. The outcome arrives on the observer, which
        // queues either the File or the error kind, so a failure shows up as that kind in the
        // assertion below.
        assertTrue(new FileDownloader(image.getUrl(FirmwareFile.FirmwareFileKind.BIN), file, app,
                new FileDownloader.FileDownloadObserver() {
                    @Override public void onProgressChanged(int progress) { }
                    @Override public void onDownloadFailed(DownloadErrors.DownloadErrorKind kind) { done.add(kind); }
                    @Override public void onDownloadComplete(File f) { done.add(f); }
                }).start().isOk());
        // poll returns null after 10 s, which fails this equality instead of hanging.
        assertEquals(file, done.poll(10, TimeUnit.SECONDS));
        // The downloaded copy must have the same byte length as the file the backend serves.
        assertEquals(Files.size(new File("stubs/backend/files/firmware.bin").toPath()), file.length());

        // The upgrade feature's key is not in the app: no worker, no upgrade capability.
        FirmwareControlPointManager manager = ((BleDevice) connection.getConnection()).getFirmwareUpgrade();
        // A null worker and a false upgradeFirmware both follow from the missing feature key, and
        // no FirmwareUpgrade capability was ever reported.
        assertNull(manager.getWorker());
        assertFalse(manager.upgradeFirmware(image));
        assertFalse(capabilities.contains(CapabilityType.FirmwareUpgrade));
        // The connection is closed before tearDown stops the command queue it used.
        connection.disconnect();
    }
}
