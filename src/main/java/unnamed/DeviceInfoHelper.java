/*
 * Keeps the device-information strings reported by packets in a SharedPreferences file named after
 * the device, and relays each new value to listeners. processPacket maps each supported packet
 * type to a Field and writes the value under field.name(); getDeviceInfo reads back the same key.
 * As a result, stored values outlive this object and are shared by any helper created with the
 * same device name. Notifications are posted on the inherited handler, and the DeviceInfo
 * capability is registered on connect.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfoHelper extends BaseHelper implements DeviceInfoStore{
	private static final Logger LOG = new Logger("DeviceInfo_Helper");
	/**
	 * A copy-on-write set, so the loop in the posted task can run while listeners are added or
	 * cleared.
	 */
	final CopyOnWriteArraySet<DeviceInfoListener> listeners = new CopyOnWriteArraySet<DeviceInfoListener>();

	private final SharedPreferences preferences;
	private final BleDevice settings;

	public DeviceInfoHelper(Context context, final String deviceName, final Host host) {
		// Delegates with null settings.
		this(context, deviceName, host, null);
	}
	
	public DeviceInfoHelper(Context context, final String deviceName, final Host host, final BleDevice settings) {
		super(host);
		// The file name is built from a fixed prefix plus deviceName, so two helpers for the same
		// name read and write the same entries.
		this.preferences = context.getSharedPreferences("DeviceInfo_Helper-" + deviceName, Context.MODE_PRIVATE);
		this.settings = settings;
	}

	@Override
	public final String getDeviceInfo(final Field field) {
		// Returns null for a field that has never been stored.
		String value = preferences.getString(field.name(),null);
		return value;
	}
	
	@Override
	protected final void onDeviceConnected() {
		super.onDeviceConnected();
		registerCapability(Capability.CapabilityType.DeviceInfo);
	}

	@Override
	public final void processPacket(Packet packet) {
		// Both stay null for any packet type not listed below, and the null check after the switch
		// then skips storage and notification.
		Field field = null;
		String value = null;
		switch(packet.type) {
			case DeviceNamePacket:
				field = Field.DEVICE_NAME;
    			value = ((DeviceNamePacket) packet).deviceName;
    			break;
			case FirmwareRevisionPacket:
				field = Field.FIRMWARE_REVISION;
    			value = ((FirmwareRevisionPacket) packet).name;
    			break;
			case HardwareRevisionPacket:
	    		field = Field.HARDWARE_REVISION;
				value = ((HardwareRevisionPacket)packet).hardwareRevision;
	    		break;
			case ManufacturerNamePacket:
				field = Field.MANUFACTURER_NAME;
    			value = ((ManufacturerNamePacket) packet).manufacturerName;
    			break;
			case ModelNumberPacket:
	    		field = Field.MODEL_NUMBER;
				value = ((ModelNumberPacket)packet).modelNumber;
	    		break;
	    	case SerialNumberPacket:
	    		field = Field.SERIAL_NUMBER;
				value = ((SerialNumberPacket)packet).serialNumber;
	    		break;
	    	case SoftwareRevisionPacket:
	    		field = Field.SOFTWARE_REVISION;
				value = ((SoftwareRevisionPacket)packet).softwareRevision;
	    		break;
	    	case SystemIdPacket:
	    		SystemIdPacket sipacket = (SystemIdPacket)packet;
	    		field = Field.SYSTEM_ID;
				// The copied system-id bytes are decoded with the platform default charset by the
				// String(byte[]) constructor.
				value = new String(Arrays.copyOf(sipacket.systemId,sipacket.systemId.length));
	    		break;
	    	
		}
		// A packet whose string is null stores and notifies nothing.
		if ((field != null) && (value != null)) {
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so getDeviceInfo sees the value immediately.
			preferences.edit().putString(field.name(), value).apply();
			LOG.verbose("notifyDeviceInfoData", field, value);
	        if (!listeners.isEmpty()) {
	            // These are copied into finals so the anonymous Runnable can capture them.
	            final Field infoField = field;
	            final String infoValue = value;
	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                    for (DeviceInfoListener listener : listeners) {
	                        listener.onDeviceInfoData(infoField, infoValue);
	                    }
	                }
	            });
	        }
		}
	}
	
	@Override
	public final void addListener(final DeviceInfoListener listener) {
		listeners.add(listener);
	}

	@Override
	protected final void clearListeners() {
		listeners.clear();
	}
	
}
