/*
 * Wraps the device's reply to the configuration hash op code; Response decodes its status byte and
 * answers isOk.
 */
package unnamed;

/**
 * Response to a configuration hash packet: success when the device holds the same hash part.
 */
public final class ConfigHashPacket extends DataTransferControlPoint.Response {
    ConfigHashPacket(byte[] data) {
        super(PacketType.DTCPR_ConfigHashPacket, data);
    }
}
