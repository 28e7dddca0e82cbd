/*
 * Base for shifting pages. The constructor maps the first byte to a ShiftingPageType once, and
 * getPageType and toString read that stored value.
 */
package unnamed;

public abstract class ShiftingPage extends AntDataPayload {

    protected final ShiftingPageType pageType;
    public enum ShiftingPageType {

        SHIFT_SYSTEM_STATUS(0x01),

        UNKNOWN(0xFF);

        private final static ShiftingPageType[] values = values();
        private final int code;

        ShiftingPageType(int code){
            this.code = code;
        }

        /**
         * Only 0x01 is recognised; every other code, 0xFF included, gives UNKNOWN.
         */
        public static ShiftingPageType fromCode(int code){
            for(ShiftingPageType val: values){
                if(code == val.code){
                    return val;
                }
            }
            return ShiftingPageType.UNKNOWN;
        }
    }

    protected ShiftingPage(byte[] payloadBytes){
        super(payloadBytes);

        // The type is fixed here, so a subclass can rely on it from its own constructor onward.
        pageType = ShiftingPageType.fromCode(getFirstByte());
    }

    public ShiftingPageType getPageType(){

        return pageType;
    }

    @Override
    public String toString(){

        return pageType + ":" + hexString();
    }
}
