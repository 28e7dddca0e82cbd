/*
 * Reads and controls a trainer through the SmartControl part of the KineticSDK library. Setup
 * matches InRideTrainer: after discovery a characteristic read supplies the calibration bytes,
 * then the trainer service is selected and one-second updates start. Notifications are decoded
 * into smartPower. Slope is enabled as a feature, and a slope change is sent as a simulation-mode
 * command built by the SDK.
 */
package unnamed;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.obsavel.sdk.KineticSDK;
import com.obsavel.sdk.exceptions.APIKeyException;
import com.obsavel.sdk.exceptions.InvalidDataException;
import com.obsavel.sdk.smartcontrol.SmartControl;

import java.util.List;
import java.util.UUID;

import unnamed.Trainer.Feature;

import static unnamed.Trainer.EquipmentType.TYPE_BIKE;
import static unnamed.Trainer.Feature.FEATURE_SLOPE;

public final class SmartControlTrainer extends SdkPowerTrainer {
    public SmartControlTrainer(Context context, String address) {
        super(context, address);

        try {
            // A failed initialization is only printed, so construction still completes.
            KineticSDK.initialize("YOUR_KINETIC_API_KEY");
        } catch (APIKeyException e) {
            e.printStackTrace();
            new StringBuilder("CATCH KineticSDK failed to init ").append(e.toString());
        }

        equipmentType = TYPE_BIKE;
        featureEnabled.put(FEATURE_SLOPE, true);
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
        if (UUID.fromString("E9410201-B434-446B-B5CC-36592FC4C724").equals(characteristicUuid)) {
            try {
                // A decode error keeps the last smartPower, so the ticks keep emitting that
                // reading.
                smartPower = com.obsavel.sdk.smartcontrol.SmartControl.ProcessPowerData(value, calibration);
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
            // The read bytes are kept as calibration for every later ProcessPowerData call, and
            // updates start after that.
            calibration = value;
            gatt.selectService(UUID.fromString("E9410200-B434-446B-B5CC-36592FC4C724"));
            startUpdates();
        }
    }

    @Override
    public void setFeatureValue(Feature feature, float value) {
        super.setFeatureValue(feature, value);

        if (feature == FEATURE_SLOPE) {
            // Only a slope that differs from previousSlope is sent.
            if (previousSlope != slope) {
                try {
                    // The command bytes come from SetSimulationMode with maxHeartRate +
                    // resistanceLevels, minPower, maxPower, slope and 0.0f. If the SDK throws, the
                    // exception is printed and nothing is written.
                    byte[] disc = SmartControl.SetSimulationMode(maxHeartRate + resistanceLevels, minPower, maxPower, slope, 0.0f);
                    gatt.selectWriteCharacteristic(UUID.fromString("E9410203-B434-446B-B5CC-36592FC4C724"));
                    gatt.writeData(disc);
                } catch (InvalidDataException e) {
                    e.printStackTrace();
                } catch (APIKeyException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
