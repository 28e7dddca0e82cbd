/*
 * Holds a device name decoded from the reader's whole content as a string, with leading and
 * trailing whitespace removed by trim.
 */
package unnamed;

/**
 * Device name data received from the peripheral.
 */
public final class DeviceNamePacket extends Packet {

    public final String deviceName;

	/**
	 * Constructor
	 */
    public DeviceNamePacket(ByteReader in) {
		super(Packet.PacketType.DeviceNamePacket);

		this.deviceName = in.asString().trim();
	}

	@Override
	public final String toString() {
        return "DeviceNamePacket [deviceName=" + deviceName + "]";
    }

}
