package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import com.elrotor.sdk.SWBLEService;
import com.elrotor.sdk.SWNativeBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VendorSdkTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void treadmillRunsAndTakesItsInclineOverBle() throws Exception {
        SunwayTreadmill treadmill = new SunwayTreadmill(app, ADDRESS);
        // The system creates the service that the SDK asked for.
        ServiceController<SWBLEService> service = Robolectric.buildService(SWBLEService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        treadmill.onStart();
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        waitFor("connect attempt", () -> !gatts.isEmpty());
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(0));
        SunwayTreadmillStandIn machine = new SunwayTreadmillStandIn(gatt.getGattCallback());
        gatt.setGattCallback(machine);
        gatt.addDiscoverableService(machine.service);
        gatt.allowCharacteristicNotification(machine.receive);
        gatt.notifyConnection(ADDRESS);

        machine.pressStart(12f);
        waitFor("belt speed reported", () -> treadmill.lastPower == 12f);
        treadmill.setFeatureValue(Trainer.Feature.FEATURE_SLOPE, 20f);
        assertEquals(15, machine.getIncline());
        treadmill.onReset();
        assertEquals(SWNativeBridge.STATE_READY, machine.getState());
        treadmill.onUpdate();
        gatt.notifyDisconnection(ADDRESS);
        service.destroy();
    }
}
