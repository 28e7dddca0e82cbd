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
     * Exposes the wire opcode so a shutdown message can be built without an instance.
     */
    public static byte getOpCode(){
        return OpCode.SHUTDOWN.code; 
    }


}
