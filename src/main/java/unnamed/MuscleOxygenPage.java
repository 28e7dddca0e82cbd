/*
 * Base for muscle oxygen pages, whose first byte selects a MuscleOxygenPageType; the nested
 * factory reads that byte and builds the matching subclass.
 */
package unnamed;

public abstract class MuscleOxygenPage extends AntDataPayload {
  
    public enum MuscleOxygenPageType {
        
        MUSCLE_OXYGEN_DATA(0x01),
        COMMANDS(0x10),
        
        UNKNOWN(0xFF);
        
        final int code;
        
        private static final MuscleOxygenPageType values[] = values();
        
        MuscleOxygenPageType(int code) {
            this.code = code;
        }
        
        /**
         * Searches the cached values in order; an unmatched code gives UNKNOWN.
         */
        public static MuscleOxygenPageType fromCode(int code) {
            for (MuscleOxygenPageType val : values) {
                if (code == val.code) {
                    return val;
                }
            }
            return MuscleOxygenPageType.UNKNOWN;
        }
    }
    
    public abstract MuscleOxygenPageType getPageType();
    
    public static final class MuscleOxygenPageFactory {
        
        private static final Logger logger = new Logger("ANTPlusMuscleOxygenDataPageFactory");

        /**
         * Returns null for COMMANDS and for unknown page numbers, so only MUSCLE_OXYGEN_DATA
         * produces a page.
         */
        public static MuscleOxygenPage create(byte[] message) {
            MuscleOxygenPage page = null;
            
            // The page number stays a signed byte, so numbers from 0x80 up arrive negative (0xFF
            // as -1), match no code and are logged as negative.
            byte pageNumber = message[0];
            MuscleOxygenPageType type = MuscleOxygenPageType.fromCode(pageNumber);
            
            switch (type) {
                case MUSCLE_OXYGEN_DATA:
                    page = new MuscleOxygenDataPage(message);
                    break;
                case COMMANDS:
                    break;
                case UNKNOWN:
                    logger.warn("Received unknown data page: " + pageNumber);
                    break;
                default:
                    Logger.fail(type);
            }
            return page;
        }
    }

    
    protected MuscleOxygenPage(byte[] payloadBytes) {
        super(payloadBytes);
    }

}
