/*
 * Pedal sides paired with their numeric codes.
 */
package unnamed;

public enum PedalSide {
  
    RIGHT_PEDAL(0),
    LEFT_PEDAL(1),
    UNKNOWN(-1);
    
    private final int value;
    
    private static final PedalSide[] values = values();
    
    private PedalSide(int value) {
        this.value = value;
    }
    
    /**
     * Codes 0 and 1 map to the two sides and -1 maps to UNKNOWN; any other code returns null, not
     * UNKNOWN.
     */
    public static PedalSide fromValue(int value) {
        for (PedalSide val : values) {
            if (val.value == value) {
                return val;
            }
        }
        
        return null;
    }
    
}
