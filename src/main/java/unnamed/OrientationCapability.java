/*
 * Declares the orientation capability, its listener and the Orientation codes that fromCode maps
 * back to constants.
 */
package unnamed;

import android.util.SparseArray;

public interface OrientationCapability extends Capability
{
    interface OrientationListener extends CapabilityListener
    {
        void onXMotionData(XMotionDataCapability data);
    }

    void addListener(OrientationListener listener);


    enum Orientation
    {
        FaceDown(6),

        FaceUp(5),

        NotAvailable(0),

        RightDown(4),

        RightUp(3),

        TopDown(2),

        TopUp(1);

        private static final SparseArray<Orientation> valueMap = new SparseArray<>();

        static
        {
            for (Orientation type : values())
                valueMap.put(type.code, type);
        }

        private final int code;

        Orientation(final int code)
        {
            this.code = code;
        }

        /**
         * Returns null for an unmapped code, with no UNKNOWN fallback. Example: 1 gives TopUp and
         * 7 gives null. The constants are declared out of code order, so ordinal() isn't the code.
         */
        public static Orientation fromCode(final int code)
        {
            return valueMap.get(code);
        }
    }
}
