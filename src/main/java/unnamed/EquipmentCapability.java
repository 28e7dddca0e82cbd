/*
 * Declares the equipment capability with its listener types and the EquipmentType codes, which
 * fromCode maps back to enum constants.
 */
package unnamed;

import android.util.SparseArray;

public interface EquipmentCapability extends Capability
{
    interface EquipmentListener extends CapabilityListener
    {
    }

    /** Told of each equipment type the fitness equipment reports. */
    interface FETypeDataListener
    {
        void onFETypeData(EquipmentListener data);
    }

    void addListener(FETypeDataListener listener);

    enum EquipmentType
    {
        UNKNOWN(0),

        TREADMILL(1),

        BIKE(2),

        STEPPER(3),

        STEP_MILL(4),

        CROSS_TRAINER_ELLIPTICAL(5),

        TOTAL_BODY_TRAINER(6),

        TREAD_CLIMBER(7),

        ROWER(8),

        BIKE_RECUMBENT(0x90);


        private static final EquipmentType[] VALUES = values();

        /**
         * Filled once in the static block from every constant. The codes are all distinct, so each
         * maps to exactly one type.
         */
        private static SparseArray<EquipmentType> valueMap = new SparseArray<>();

        static
        {
            for (EquipmentType type : VALUES)
                valueMap.put(type.code, type);
        }

        private final int code;

        EquipmentType(final int code)
        {
            this.code = code;
        }

        /**
         * Unmapped codes yield UNKNOWN rather than null. Example: 8 gives ROWER, 0x90 gives
         * BIKE_RECUMBENT and 9 gives UNKNOWN.
         */
        public static EquipmentType fromCode(final int code)
        {
            final EquipmentType ret = valueMap.get(code);
            return ret == null ? UNKNOWN : ret;
        }
    }
}
