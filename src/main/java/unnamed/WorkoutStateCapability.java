/*
 * Declares the workout-state capability with its listener, workout commands, integer flags and the
 * WorkoutState codes that fromCode maps back to constants.
 */
package unnamed;

import android.util.SparseArray;

public interface WorkoutStateCapability extends Capability
{
    interface WorkoutStateListener extends CapabilityListener
    {
    }


    /** Told of each workout state of the fitness equipment. */
    interface FEStateDataListener
    {
        void onFEStateData(WorkoutStateListener data);
    }


    void addListener(FEStateDataListener listener);


    enum WorkoutCommand
    {
        START,

        PAUSE,

        STOP;
    }


    final class WorkoutFlags
    {
        public static final int FLAG_FIRST = 1;

        public static final int FLAG_SECOND = 2;

        public static final int FLAG_THIRD = 3;

        public static final int FLAG_FOURTH = 4;

        private static final int[] ALL_FLAGS = {FLAG_FIRST, FLAG_SECOND, FLAG_THIRD, FLAG_FOURTH};

        protected WorkoutFlags()
        {
        }

        /**
         * Returns a fresh copy on each call, so callers can change the array without affecting
         * ALL_FLAGS. Example: {1, 2, 3, 4}.
         */
        public static int[] getAllFlags()
        {
            return ALL_FLAGS.clone();
        }
    }


    enum WorkoutState
    {
        UNKNOWN(0),

        IDLE(1),

        PAUSED(2),

        INUSE(10),

        INUSE_WARM_UP(11),

        INUSE_LOW_INTENSITY(12),

        INUSE_HIGH_INTENSITY(13),

        INUSE_RECOVERY(14),

        INUSE_CUSTOM_STATE(127),

        FINISHED(128);


        /**
         * Filled once in the static block; each of the ten codes maps to one constant.
         */
        private static SparseArray<WorkoutState> valueMap = new SparseArray<>();

        static
        {
            for (WorkoutState type : values())
                valueMap.put(type.code, type);
        }

        private final int code;

        WorkoutState(final int code)
        {
            this.code = code;
        }

        /**
         * Unmapped codes give UNKNOWN. Example: 10 gives INUSE, 15 gives UNKNOWN and 128 gives
         * FINISHED.
         */
        public static WorkoutState fromCode(final int code)
        {
            final WorkoutState ret = valueMap.get(code);
            return ret == null ? UNKNOWN : ret;
        }
    }
}
