/*
 * Builds the init data transfer request and parses its response. encodeInitTransfer writes the op
 * code, a 32-bit length in little-endian order and an access level. It then appends eight device
 * info bytes, but only from a successful ReadDeviceInfoPacket2. The response constructor relies on
 * the base class for the status and reads two optional bytes, recording in a Known flag whether
 * each was present.
 */
package unnamed;

import java.util.Arrays;

/**
 * FCPR response to the init data transfer command.
 */
public final class InitDataTransferPacket extends FcprPacket {

    private static final Logger log = new Logger("FCPR_InitDataTansferPacket");

    public final boolean supportsEncryption;
    public final boolean supportsEncryptionKnown;
    public final boolean bootloaderCommandVersionKnown;
    public final byte bootloaderCommandVersion;

    /**
     * Returns 6 bytes without device info and 14 with it. For example, length 0x00012345 gives
     * bytes 0x45, 0x23, 0x01, 0x00 at positions 1 to 4. Length bits above 32 are dropped by the
     * byte casts.
     */
    public static byte[] encodeInitTransfer(long length, byte accessLevel, ReadDeviceInfoPacket2
            info) {
        final int initTransferSize = 20;
        byte[] buffer = new byte[initTransferSize];
        buffer[0] = BootloaderCommand.CommandCode.INIT_DATA_TRANSFER.code;
        buffer[1] = (byte) length;
        buffer[2] = (byte) (length >> 8);
        buffer[3] = (byte) (length >> 16);
        buffer[4] = (byte) (length >> 24);
        buffer[5] = accessLevel;

        int pos = 6;

        if (info != null && info.isSuccessful()) {
            log.debug("sendInitTransferRequest add device info", info);
            buffer[pos++] = info.productId[0];
            buffer[pos++] = info.productId[1];
            buffer[pos++] = info.vendorId;
            buffer[pos++] = info.hardwareVersion;
            buffer[pos++] = info.modelNumber[0];
            buffer[pos++] = info.modelNumber[1];
            buffer[pos++] = info.deviceCapabilities[0];
            buffer[pos++] = info.deviceCapabilities[1];
        }

        // The 20-byte work buffer is cut back to the bytes actually written, so its spare room is
        // not returned.
        return Arrays.copyOfRange(buffer, 0, pos);
    }


    public InitDataTransferPacket(byte[] raw) {
        super(PacketType.FCPR_InitDataTansferPacket, raw);
        if (raw.length > 2) {
            // Any positive byte means supported. Java bytes are signed, so values from 0x80 up
            // count as not supported.
            supportsEncryption = (raw[2] > 0);
            supportsEncryptionKnown = true;
        } else {
            log.error("construct failed to decode supportsEncryption");
            // With no byte present the value defaults to true, so callers should check
            // supportsEncryptionKnown before relying on it.
            supportsEncryption = true;
            supportsEncryptionKnown = false;
        }

        //  need buffer[3] for the Command Version
        if (raw.length > 3) {
            bootloaderCommandVersion = raw[3];
            bootloaderCommandVersionKnown = true;
        } else {
            log.error("construct failed to decode bootloaderCommandVersion");
            bootloaderCommandVersion = 0;
            bootloaderCommandVersionKnown = false;
        }
    }


    @Override
    public final String toString() {
        return "FCPR_InitDataTansferPacket [supportsEncryption=" + supportsEncryption
                + ", supportsEncryptionKnown=" + supportsEncryptionKnown
                + ", bootloaderCommandVersionKnown=" + bootloaderCommandVersionKnown
                + ", bootloaderCommandVersion=" + bootloaderCommandVersion
                + ", getRspCode()=" + status + "]";
    }


}
