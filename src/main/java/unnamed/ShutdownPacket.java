/*
 * Shutdown packet type and the encoder for its request message.
 */
package unnamed;

public final class ShutdownPacket extends WccpPacket {

    @Override
    public String toString() {
        return "WCCPR_ShutdownPacket []";
    }
    
    ShutdownPacket(){
        super(PacketType.WCCP_ShutdownPacket);
    }
    
    /**
     * The shutdown message is the opcode alone.
     */
    public static byte[] encodeRequest(){
        // Builds a new array on every call, so callers may modify the returned array.
        return new byte[] { OpCode.SHUTDOWN.code };
    }


}
