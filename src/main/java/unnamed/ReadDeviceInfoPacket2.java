/*
 * Builds the read device info request and parses its response. On success the constructor copies
 * fixed positions 2 to 13 of the raw bytes into the product, vendor, hardware, model, capability
 * and bootloader fields, plus byte 14 when present. On failure every field is zero.
 * InitDataTransferPacket.encodeInitTransfer reads the first eight of these bytes back out.
 */
package unnamed;

import java.util.Arrays;

public final class ReadDeviceInfoPacket2 extends FcprPacket {

	public final byte[] productId = new byte[2];
	public final byte   vendorId ;
	public final byte   hardwareVersion;
	public final byte[] modelNumber = new byte[2];
	public final byte[] deviceCapabilities = new byte[2];
	private final byte[] bootloaderVersion = new byte[4];
	public final byte wahooBluePlatform;

	/**
	 * Always the same three bytes: the op code followed by two constant bytes.
	 */
	public static byte[] encodeRequest() {
		byte[] buffer = new byte[3];
		buffer[0] = BootloaderCommand.CommandCode.READ_DEVICE_INFO.code;
		buffer[1] = (byte) 0xEE;
		buffer[2] = (byte) 0xFC;
		return buffer;
	}


	public ReadDeviceInfoPacket2(byte[] raw) {
		super(PacketType.FCPR_ReadDeviceInfoPacket, raw);

		// A successful response must hold at least 14 bytes, since positions up to 13 are read
		// without a length check.
		if(isSuccessful()) {
			productId[0]            = raw[2];
			productId[1]            = raw[3];
			vendorId                = raw[4];
			hardwareVersion         = raw[5];
			modelNumber[0]          = raw[6];
			modelNumber[1]          = raw[7];
			deviceCapabilities[0]   = raw[8];
			deviceCapabilities[1]   = raw[9];
			bootloaderVersion[0]    = raw[10];
			bootloaderVersion[1]    = raw[11];
			bootloaderVersion[2]    = raw[12];
			bootloaderVersion[3]    = raw[13];

			// A response of exactly 14 bytes has no byte 14, and the value 2 is used in its place.
			if(raw.length > 14) {
				wahooBluePlatform = raw[14];
			} else {
				wahooBluePlatform = 2;
			}
		} else {
			productId[0]            = 0;
			productId[1]            = 0;
			vendorId                = 0;
			hardwareVersion         = 0;
			modelNumber[0]          = 0;
			modelNumber[1]          = 0;
			deviceCapabilities[0]   = 0;
			deviceCapabilities[1]   = 0;
			bootloaderVersion[0]    = 0;
			bootloaderVersion[1]    = 0;
			bootloaderVersion[2]    = 0;
			bootloaderVersion[3]    = 0;
			wahooBluePlatform       = 0;

		}
	}


	@Override
	public final String toString() {
		return "FCPR_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId)
				+ ", vendorId=" + vendorId
				+ ", hardwareVersion=" + hardwareVersion
				+ ", modelNumber=" + Arrays.toString(modelNumber)
				+ ", deviceCapabilities=" + Arrays.toString(deviceCapabilities)
				+ ", bootloaderVersion=" + Arrays.toString(bootloaderVersion)
				+ ", wahooBluePlatform=" + wahooBluePlatform
				+ ", successfull()=" + isSuccessful() + "]";
	}



}
