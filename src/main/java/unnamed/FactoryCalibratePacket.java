/*
 * Calibration response holding the trainer's response code and a strain tick count.
 */
package unnamed;

public final class FactoryCalibratePacket extends TrainerResponsePacket {
  public final int strainTicks;

  public FactoryCalibratePacket(ResponseCode2 responseCode, ByteReader p) {
    super(PacketType.CPMCPWR_FactoryCalibratePacket, responseCode);
    // The count is the next unsigned 16-bit value after whatever the reader has already consumed.
    this.strainTicks = p.readUint16();
  }

  @Override
  public final String toString() {
    return "CPMCPWR_FactoryCalibratePacket [mStrainTicks=" + strainTicks + ", getResponseCode()=" + responseCode + "]";
  }
}
