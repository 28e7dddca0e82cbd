/*
 * Decodes a peripheral appearance value. The constructor reads one unsigned 16-bit code from the
 * ByteReader and maps it through the nested enum's lookup table, and toString reports the result.
 * The enum builds a code-to-constant SparseArray once when the class initializes, so each decode
 * is a single map lookup.
 */
package unnamed;

import android.util.SparseArray;

/**
 * Peripheral appearance.
 *
 */
public final class AppearancePacket extends Packet {

	private final AppearanceType appearance;

	/**
	 * Constructor
	 */
    public AppearancePacket(ByteReader in) {
		super(PacketType.AppearencePacket);

		// A code with no matching constant gets null from the SparseArray, so appearance can be
		// null, and toString then prints "null".
		this.appearance = AppearanceType.fromCode(in.readUint16());
    }

    @Override
	public final String toString() {
        return "AppearencePacket [appearance=" + appearance + "]";
    }



	/**
	 * Appearance type codes.
	 */
    public static enum AppearanceType {
        UNKNOWN(0),
        GEN_PHONE(0x40),
        GEN_COMPUTER(0x80),
        GEN_WATCH(0xC0),
        WAT_SPORTS(0xC1),
        GEN_CLOCK(0x100),
        GEN_DISP(0x140),
        GEN_REMOTE(0x180),
        GEN_EYEGLASS(0x1C0),
        GEN_TAG(0x200),
        GEN_KEYRING(0x240),
        GEN_MEDIA(0x280),
        GEN_BARCODE(0x2C0),
        GEN_THERMOMETER(0x300),
        THERMO_EAR(0x301),
        GEN_HRM(0x340),
        HRM_BELT(0x341),
        GEN_BLOOD_PRESSURE(0x380),
        BLOOD_PRESSUE_ARM(0x381),
        BLOOD_PRESSURE_WRITST(0x382),
        HID(0x3C0),
        KEYBOARD(0x3C1),
        MOUSE(0x3C2),
        JOYSTICK(0x3C3),
        GAMEPAD(0x3C4),
        DIGITIZER_TABLET(0x3C5),
        CARD_READER(0x3C6),
        DIGITAL_PEN(0x3C7),
        BARCODE_SCANNER(0x3C8),
        GEN_GLUCOSE_METER(0x400),
        GEN_RUN_WALK(0x440),
        RUN_WALK_INSHOE(0x441),
        RUN_WALK_ON_SHOE(0x442),
        RUN_WALK_ONHIP(0x443),
        GEN_CYC(0x480),
        CYC_COMPUTER(0x481),
        CYC_SPEED(0x482),
        CYC_CADENCE(0x483),
        CYC_POWER(0x484),
        CYC_SPEED_CADENCE(0x485),
        GEN_PULSE_OXIMETER(0xC40),
        FINGERTIP(0xC41),
        WRIST_WORN(0xC42),
        GEN_WEIGHT_SCALE(0xC80),
        GEN_OUTDOOR_SPORTS(0x1440),
        LOCATION_DISP_DEVICE(0x1441),
        LOCATION_NAVIGATION_DISP_DEVICE(0x1442),
        LOCATION_POD(0x1443),
        LOCATION_NAVIGATION_POD(0x1444),
		;

        /**
         * The static block below fills this map. It has to be declared before that block, because
         * enum static initializers run in source order after the constants are created.
         */
        private static final SparseArray<AppearanceType> LOOKUP = new SparseArray<AppearanceType>();

        private final int code;

        AppearanceType(int code) {
            this.code = code;
        }

        /**
         * Returns null for any code not listed above, e.g. 0x3C9.
         */
        public static AppearanceType fromCode(int code) {
            return LOOKUP.get(code);
        }

        static {
        	// Codes must stay unique, because a repeated code would make the later constant
        	// replace the earlier one in the lookup.
        	for(AppearanceType type : values()) {
        		LOOKUP.put(type.code, type);
        	}
        }

    }


}
