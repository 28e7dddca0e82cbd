/*
 * Decodes one power-state byte into four two-bit fields, maps each onto its own enum and keeps
 * them as immutable fields that toString prints. The byte constructor does the decoding, while the
 * no-argument constructor yields an all-UNKNOWN state through the private four-field constructor.
 */
package unnamed;

public final class BtleBatteryPowerState {
    public enum ChargingState {
        UNKNOWN(0x0), NOT_CHARGEABLE(0x1), NOT_CHARGING(0x2), CHARGING(0x3);

        /**
         * values() returns a fresh array copy on every call, so caching it once saves that copy on
         * each lookup.
         */
        private static final ChargingState[] VALUES = values();
        private final int code;

        ChargingState(int code) {
            this.code = code;
        }

        /**
         * Searches the four constants in order. Any code outside 0..3 falls back to UNKNOWN
         * instead of throwing.
         */
        public static ChargingState fromCode(int code) {
            for (ChargingState state : VALUES) {
                if (state.code == code) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }


    public enum DischargingState {
        UNKNOWN(0x0), NOT_SUPPORTED(0x1), NOT_DISCHARGING(0x2), DISCHARGING(0x3);

        private static final DischargingState[] VALUES = values();
        private final int code;

        DischargingState(int code) {
            this.code = code;
        }

        public static DischargingState fromCode(int code) {
            for (DischargingState state : VALUES) {
                if (state.code == code) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    public enum PresenceState {
        UNKNOWN(0x0), NOT_SUPPORTED(0x1), NOT_PRESENT(0x2), PRESENT(0x3);

        private static final PresenceState[] VALUES = values();
        private final int code;

        PresenceState(int code) {
            this.code = code;
        }

        public static PresenceState fromCode(int code) {
            for (PresenceState state : VALUES) {
                if (state.code == code) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }


    public enum CriticalState {
        UNKNOWN(0x0), NOT_SUPPORTED(0x1), GOOD_LEVEL(0x2), CRITICALLY_LOW_LEVEL(0x3);

        private static final CriticalState[] VALUES = values();
        private final int code;

        CriticalState(int code) {
            this.code = code;
        }

        public static CriticalState fromCode(int code) {
            for (CriticalState state : VALUES) {
                if (state.code == code) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    protected final PresenceState presence;
    protected final DischargingState discharging;
    protected final ChargingState charging;
    protected final CriticalState critical;

    /**
     * Bits 0-1 are presence, 2-3 discharging, 4-5 charging and 6-7 critical. For example, 0xBB is
     * 10 11 10 11, which gives PRESENT, NOT_DISCHARGING, CHARGING and GOOD_LEVEL. Each field is
     * masked with 0x3 and every enum covers all of 0..3, so every byte decodes to a defined
     * constant.
     */
    public BtleBatteryPowerState(byte input) {
        presence = PresenceState.fromCode(input & 0x3);
        discharging = DischargingState.fromCode((input >> 2) & 0x3);
        charging = ChargingState.fromCode((input >> 4) & 0x3);
        // Shifting a negative byte sign-extends it, but the 0x3 mask drops those high bits, so
        // bytes above 0x7F decode the same way.
        critical = CriticalState.fromCode((input >> 6) & 0x3);
    }

    private BtleBatteryPowerState(PresenceState presence, DischargingState discharging, ChargingState charging,
                                 CriticalState critical) {
        this.presence = presence;
        this.discharging = discharging;
        this.charging = charging;
        this.critical = critical;
    }

    public BtleBatteryPowerState() {
        this(PresenceState.UNKNOWN, DischargingState.UNKNOWN, ChargingState.UNKNOWN, CriticalState.UNKNOWN);

    }

    @Override
    public final String toString() {
        return "BTLEBatteryPowerState [present=" + presence + ", charging=" + charging + ", discharging="
                + discharging + ", critical=" + critical + "]";
    }
}
