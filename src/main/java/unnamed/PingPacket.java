package unnamed;

public final class PingPacket extends WccpPacket {

    /**
     * The reply to a ping: a RESPONSE to PING with result SUCCESS. encodeRequest returns this shared
     * array itself, so callers must not modify it.
     */
    private static final byte[] payload = new byte[] { OpCode.RESPONSE.code, OpCode.PING.code,
        WccpResponsePacket.ResultCode.SUCCESS.code };

    public PingPacket() {
        super(PacketType.WCCP_PingPacket);
    }

    public static byte[] encodeRequest() {
        return payload;
    }
    
    @Override
    public String toString() {
        return "WCCP_PingPacket []";
    }
    
}
