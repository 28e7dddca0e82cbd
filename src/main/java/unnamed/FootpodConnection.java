package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.UUID;

/**
 * Connection to the Running Speed and Cadence service. Measurements arrive on characteristicUuid,
 * and commands are written to featureCharacteristicUuid.
 */
public final class FootpodConnection extends GattClient2 {



	public final static byte[] COMMAND_ZERO = { 0x00, 0x00, 0x00, 0x10 };
	public final static byte[] COMMAND_RESET = { 0x01, 0x00, 0x00, 0x10 };
	public final static byte[] COMMAND_START = { 0x04, 0x00, 0x00, 0x14 };



	public enum FootpodType {
		FOOTPOD_TREADMILL    (0, Trainer.EquipmentType.TYPE_TREADMILL, "Footpod for Treadmill", AppResources.DrawableIds.equipment_treadmill, 23),
		FOOTPOD_BIKE         (1, Trainer.EquipmentType.TYPE_BIKE,      "Footpod for Bike",      AppResources.DrawableIds.equipment_bike,      24);

		public     int                 typeCode;
		public     Trainer.EquipmentType sensorType;
		public     String              label;

		public     int stringRes;
		public     int equipmentIcon;

		/**
		 * The fourth argument is stored in equipmentIcon and the fifth in stringRes, so the
		 * AppResources drawable ids in the constants above are the icons.
		 */
		FootpodType(final int typeCode, final Trainer.EquipmentType sensorType, final String label, final int equipmentIcon, final int stringRes) {
			this.typeCode = typeCode;
			this.sensorType = sensorType;
			this.label = label;
			this.equipmentIcon = equipmentIcon;
			this.stringRes = stringRes;
		}
	}


	public FootpodConnection(final String deviceAddress, final Context context) {
		super(deviceAddress, context);

		serviceUuid = "00001814-0000-1000-8000-00805f9b34fb";
		characteristicUuid = "00002a53-0000-1000-8000-00805f9b34fb";
		featureCharacteristicUuid = "00002aff-0000-1000-8000-00805f9b34fb";
	}

	public final void sendCommand(final byte[] data) {
		String characteristicUuid = this.featureCharacteristicUuid;

		// A command sent before the GATT connection exists or its service is discovered is dropped
		// without notice. So is one sent when the device lacks the command characteristic.
		if ((gatt == null) || (gattService == null) || (characteristicUuid == null)) return;

		final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUuid));
		if (characteristic != null) {
			characteristic.setValue(data);
			gatt.writeCharacteristic(characteristic);
		}
	}
}
