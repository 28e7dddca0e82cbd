package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import peripheral.BlePeripheral;

/**
 * The Bluetooth engine against the peripheral stand-in: scans, connections, GATT traffic and
 * recovery, each through the classes the app joins them with.
 */
@RunWith(RobolectricTestRunner.class)
public class BleEngineTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Runs the main looper (the peripheral's clock) while the app's own threads work. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void pollingDeviceConnectsAndReconnectsAfterTheLinkDrops() throws Exception {
        BlePeripheral trainer = new BlePeripheral(app, ADDRESS, "Trainer", BluetoothDevice.DEVICE_TYPE_LE,
                BlePeripheral.HEART_RATE);
        trainer.powerOn();
        PollingBleDevice device = new PollingBleDevice(app, ADDRESS);
        device.onStart();
        waitFor("connected", () -> device.connectionLost);

        trainer.dropLinks();
        waitFor("link lost", () -> !device.connectionLost);
        waitFor("connected again", () -> device.connectionLost);
        device.resume();
    }
}
