/*
 * Connection parameters for a Bluetooth LE device, keyed by the device's Bluetooth address. An
 * instance is built either from a live BluetoothDevice or from JSON; in the JSON case the stored
 * address is turned back into a device through the default adapter. toJson writes the address
 * under the same "bluetoothDevice" key, so the two forms round-trip. Equality, hash and identifier
 * all extend the superclass values with the device.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Capability.CapabilityType;
import unnamed.AntSensors.BleDeviceKind;
import unnamed.AntSensors.DeviceKey;

public class BtleConnectionParams extends ConnectionParams {
	public static final Logger LOG = new Logger("BTLEConnectionParams");

	public final BluetoothDevice device;
	/**
	 * Mutable slot for an advertisement handle. It is not part of equality, hashing or JSON, so it
	 * is empty again after a round-trip.
	 */
	public final Holder holder = new Holder();

	public static final class Holder {
		public BtleAdvData handle;

		private Holder() {
		}
	}

	public BtleConnectionParams(final String serializedName, final BluetoothDevice device, final BleDeviceKind kind) {
		super(DeviceKey.BTLE, kind, serializedName);
		this.device = device;
	}

	protected BtleConnectionParams(JSONObject json) {
		super(json);
		// Any failure here, such as a missing key, is rethrown unchanged through sneakyRethrow, so
		// a checked JSONException escapes even though this constructor does not declare it.
		try {
			final String bluetoothAddress = json.getString("bluetoothDevice");
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			assert adapter != null;
			final BluetoothDevice btleDevice = adapter.getRemoteDevice(bluetoothAddress);
			assert btleDevice != null;
			device = btleDevice;
		} catch (Throwable ex) {
			throw sneakyRethrow(ex);
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!super.equals(o)) return false;
		if (getClass() != o.getClass()) return false;
		BtleConnectionParams that = (BtleConnectionParams) o;
		return device.equals(that.device);
	}


	@Override
	protected final Collection<CapabilityType> baseCapabilities() {
		return DeviceCapabilities.getCapabilities(getDeviceType());
	}

	@Override
	public final String getIdentifier() {
		return "BTLE-" + device.getAddress();
	}

	@Override
	public final ProductType getDeviceType() {
		// A type derived from the name wins; only when that is null does the sensor type decide.
		final ProductType known = getDeviceTypeFromName();
		return known != null ? known : ProductType.fromSensorType(sensorType);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + device.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// If reading the address throws an Exception, the text ERR takes its place, so toString
		// still returns a string.
		String addr = "ERR";
		try {
			addr = device.getAddress();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return "BTLEConnectionParams [" + super.toString() + " " + addr + "]";
	}

	@Override
	protected final JSONObject toJson() throws JSONException {
		JSONObject o = super.toJson();
		o.put("bluetoothDevice", device.getAddress());
		return o;
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
