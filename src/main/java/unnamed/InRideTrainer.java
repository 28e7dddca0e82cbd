/*
 * Reads power from a trainer through the InRide decoder of the KineticSDK library. After service
 * discovery it reads one characteristic and keeps its raw bytes as calibration. It then selects
 * the trainer service and starts SdkPowerTrainer's one-second updates. Each notification on the
 * power characteristic is decoded with that calibration into inRidePower, which updateMetrics
 * turns into samples.
 */
package unnamed;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.obsavel.sdk.KineticSDK;
import com.obsavel.sdk.exceptions.APIKeyException;
import com.obsavel.sdk.exceptions.InvalidDataException;
import com.obsavel.sdk.inride.InRide;

import java.util.List;
import java.util.UUID;

import static unnamed.Trainer.EquipmentType.TYPE_BIKE;

public final class InRideTrainer extends SdkPowerTrainer {
    public InRideTrainer(Context context, String address) {
        super(context, address);

        try {
            // A failed initialization is only printed, so construction still completes.
            KineticSDK.initialize("YOUR_KINETIC_API_KEY");
        } catch (APIKeyException e) {
            e.printStackTrace();
            new StringBuilder("CATCH KineticSDK failed to init ").append(e.toString());
        }

        equipmentType = TYPE_BIKE;
        active = true;
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> gattServices) {
        super.onServicesDiscovered(gattServices);

        // Requests the read whose bytes become calibration in onCharacteristicRead.
        gatt.selectService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
        gatt.enableNextNotification();
        gatt.selectReadCharacteristic(UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb"));
        gatt.readCharacteristic();
    }

    @Override
    public void onCharacteristicChanged(UUID characteristicUuid, byte[] value) {
        if (UUID.fromString("E9410101-B434-446B-B5CC-36592FC4C724").equals(characteristicUuid)) {
            try {
                // On a decode error inRidePower keeps its previous value, so later ticks repeat
                // the last reading.
                inRidePower = InRide.ProcessPowerData(value, calibration);
            } catch (InvalidDataException e) {
                e.printStackTrace();
            } catch (APIKeyException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCharacteristicRead(UUID characteristicUuid, byte[] value) {
        if (UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb").equals(characteristicUuid)) {
            // Updates start only after calibration holds the read bytes.
            calibration = value;
            gatt.selectService(UUID.fromString("E9410100-B434-446B-B5CC-36592FC4C724"));
            startUpdates();
        }
    }
}
