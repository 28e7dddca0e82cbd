/*
 * Defines the Kettler wire format: tables mapping parameters to two-byte ids and actions to
 * one-byte codes, DLE escaping of the STX, ETX and DLE control bytes, big-endian integer
 * conversions, and the authentication payload. A frame is STX, then the escaped body of parameter
 * id, action, two-byte length and data, then ETX and two CRC bytes. One instance exists, reached
 * through getInstance; it also holds the receive buffer and the listener that KettlerDevice fills
 * and reads, so every device shares them.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class KettlerProtocol {
    public enum Parameter {
        AUTHENTIFICATION,
        FIRMWARE_VERSION,
        DEVICE_STATE,
        DEVICE_BRAKE_MODE,
        PULSE,
        RPM,
        POWER_TARGET,
        POWER_CURRENT,
        POWER_MIN,
        POWER_MAX,
        DISTANCE,
        ENERGY,
        DEVICE_NAME,
        SERIAL_NUMBER,
        ARTICLE_NUMBER,
        CALIBRATION_VERSION,
        DEVICE_TYPE,
        DEVICE_IDENTIFIER,
        POWER_RANGE,
        BRAKE_LEVEL,
        BRAKE_LEVEL_MIN,
        BRAKE_LEVEL_MAX,
        INCLINATION_TARGET,
        INCLINATION_CURRENT,
        INCLINATION_MIN,
        INCLINATION_MAX,
        SPEED_TARGET,
        SPEED_CURRENT,
        SPEED_MIN,
        SPEED_MAX,
        SPEED,
        START_STOP,
        ROWER_SETUP,
        ROWER_BRAKE_LEVEL,
        ROWER_MIN_BRAKE_LEVEL,
        ROWER_MAX_BRAKE_LEVEL,
        ROWER_AUX_VALUES,
        ROWER_STATUS
    }

    public enum Action {
        READ,
        WRITE,
        ANSWER,
        STATUS,
        ERROR,
        RESET
    }

    /**
     * Pairs a control byte with the substitute written after DLE when that byte occurs inside a
     * frame body; STX 2, for instance, becomes DLE followed by 34.
     */
    public static final class EscapeCode {
        byte code;
        byte escapedCode;

        public EscapeCode(byte code, byte escapedCode) {
            this.code = code;
            this.escapedCode = escapedCode;
        }

        public final byte[] toBytes() {
            return new byte[]{this.code};
        }
    }

    private static final String TAG = KettlerProtocol.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static KettlerProtocol instance = new KettlerProtocol();
    private static final byte[] EMPTY = new byte[]{};
    public static final EscapeCode STX = new EscapeCode((byte) 2, (byte) 34);
    public static final EscapeCode ETX = new EscapeCode((byte) 3, (byte) 35);
    public static final EscapeCode DLE = new EscapeCode((byte) 16, (byte) 48);
    /**
     * Receives each decoded frame from KettlerDevice.receiveBytes and is set by the KettlerDevice
     * constructor.
     */
    ProtocolListener listener;
    /**
     * Ids are two bytes, high byte first, and findParameter compares them as whole arrays.
     */
    HashMap<Parameter, byte[]> parameterCodes;
    /**
     * Holds bytes received but not yet consumed as complete frames; it is null until the first
     * receiveBytes call.
     */
    byte[] buffer;
    HashMap<Action, Byte> actionCodes;
    private final int parameterIdLength;
    private final int lengthFieldLength;
    private final int actionLength;
    private final int prefixLength;
    private final int suffixLength;

    public static KettlerProtocol getInstance() {
        return instance;
    }

    private KettlerProtocol() {
        this.prefixLength = 1;
        this.parameterIdLength = 2;
        this.lengthFieldLength = 2;
        this.actionLength = 1;
        this.suffixLength = 2;
        this.parameterCodes = new HashMap<>();
        this.actionCodes = new HashMap<>();
        this.buffer = null;
        this.parameterCodes.put(Parameter.AUTHENTIFICATION, new byte[]{0, 1});
        this.parameterCodes.put(Parameter.FIRMWARE_VERSION, new byte[]{0, 2});
        this.parameterCodes.put(Parameter.DEVICE_STATE, new byte[]{0, 6});
        this.parameterCodes.put(Parameter.DEVICE_BRAKE_MODE, new byte[]{0, 7});
        this.parameterCodes.put(Parameter.PULSE, new byte[]{0, 8});
        this.parameterCodes.put(Parameter.RPM, new byte[]{0, 9});
        this.parameterCodes.put(Parameter.POWER_TARGET, new byte[]{0, 10});
        this.parameterCodes.put(Parameter.POWER_CURRENT, new byte[]{0, 11});
        this.parameterCodes.put(Parameter.POWER_MIN, new byte[]{0, 12});
        this.parameterCodes.put(Parameter.POWER_MAX, new byte[]{0, 13});
        this.parameterCodes.put(Parameter.SPEED, new byte[]{0, 14});
        this.parameterCodes.put(Parameter.DISTANCE, new byte[]{0, 15});
        this.parameterCodes.put(Parameter.ENERGY, new byte[]{0, 16});
        this.parameterCodes.put(Parameter.DEVICE_NAME, new byte[]{0, 20});
        this.parameterCodes.put(Parameter.SERIAL_NUMBER, new byte[]{0, 21});
        this.parameterCodes.put(Parameter.ARTICLE_NUMBER, new byte[]{0, 22});
        this.parameterCodes.put(Parameter.CALIBRATION_VERSION, new byte[]{0, 23});
        this.parameterCodes.put(Parameter.DEVICE_TYPE, new byte[]{0, 24});
        this.parameterCodes.put(Parameter.DEVICE_IDENTIFIER, new byte[]{0, 25});
        this.parameterCodes.put(Parameter.POWER_RANGE, new byte[]{0, 26});
        this.parameterCodes.put(Parameter.BRAKE_LEVEL, new byte[]{0, 27});
        this.parameterCodes.put(Parameter.BRAKE_LEVEL_MIN, new byte[]{0, 28});
        this.parameterCodes.put(Parameter.BRAKE_LEVEL_MAX, new byte[]{0, 29});
        this.parameterCodes.put(Parameter.INCLINATION_TARGET, new byte[]{0, 30});
        this.parameterCodes.put(Parameter.INCLINATION_CURRENT, new byte[]{0, 31});
        this.parameterCodes.put(Parameter.INCLINATION_MIN, new byte[]{0, 32});
        this.parameterCodes.put(Parameter.INCLINATION_MAX, new byte[]{0, 33});
        this.parameterCodes.put(Parameter.SPEED_TARGET, new byte[]{0, 34});
        this.parameterCodes.put(Parameter.SPEED_CURRENT, new byte[]{0, 35});
        this.parameterCodes.put(Parameter.SPEED_MIN, new byte[]{0, 36});
        this.parameterCodes.put(Parameter.SPEED_MAX, new byte[]{0, 37});
        this.parameterCodes.put(Parameter.START_STOP, new byte[]{0, 38});

        this.parameterCodes.put(Parameter.ROWER_SETUP, new byte[]{});
        this.parameterCodes.put(Parameter.ROWER_BRAKE_LEVEL, new byte[]{});
        this.parameterCodes.put(Parameter.ROWER_MIN_BRAKE_LEVEL, new byte[]{});
        this.parameterCodes.put(Parameter.ROWER_MAX_BRAKE_LEVEL, new byte[]{});
        this.parameterCodes.put(Parameter.ROWER_AUX_VALUES, new byte[]{});
        this.parameterCodes.put(Parameter.ROWER_STATUS, new byte[]{});

        // findAction reverses this table, and writeFrame places the code right after the parameter
        // id.
        this.actionCodes.put(Action.READ, (byte) 1);
        this.actionCodes.put(Action.WRITE, (byte) 2);
        this.actionCodes.put(Action.ANSWER, (byte) 3);
        this.actionCodes.put(Action.STATUS, (byte) 4);
        this.actionCodes.put(Action.ERROR, (byte) 5);
        this.actionCodes.put(Action.RESET, (byte) 6);
    }

    /**
     * Linear scan using Arrays.equals, so length and content must both match; it returns null when
     * nothing matches, including for a null input.
     */
    public final Parameter findParameter(byte[] parameterCode) {
        for (Map.Entry<Parameter, byte[]> entry : this.parameterCodes.entrySet()) {
            if (Arrays.equals(parameterCode, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns null for any byte outside the table, which makes receiveBytes drop the frame.
     */
    public final Action findAction(byte actionCode) {
        for (Map.Entry<Action, Byte> entry : this.actionCodes.entrySet()) {
            if (actionCode == entry.getValue().byteValue()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The payload is two random bytes followed by the digest that digest() computes from a salt
     * built from those bytes; it is null when the digest is unavailable.
     */
    static byte[] createAuthPayload() {
        byte[] random = new byte[2];
        new Random().nextBytes(random);
        byte[] salt = new byte[(2 + EMPTY.length)];
        System.arraycopy(random, 0, salt, 0, 2);
        System.arraycopy(EMPTY, 0, salt, 2, EMPTY.length);
        byte[] hash = digest(salt);
        if (hash == null) return null;
        byte[] payload = new byte[(2 + hash.length)];
        System.arraycopy(random, 0, payload, 0, 2);
        System.arraycopy(hash, 0, payload, 2, hash.length);
        return payload;
    }

    public static byte[] toTwoBytes(int intValue) {
        // Keeps the low 16 bits, high byte first: 300 gives {1, 44} and 65536 gives {0, 0}.
        return new byte[]{(byte) (intValue >>> 8), (byte) intValue};
    }

    public static byte[] toOneByte(int intValue) {
        // Keeps the low 8 bits: 300 gives {44}.
        return new byte[]{(byte) intValue};
    }

    /**
     * Each STX, ETX or DLE byte becomes DLE followed by its substitute, so the output grows by one
     * byte per control byte: {2, 5} becomes {16, 34, 5}.
     */
    static byte[] escape(byte[] unescaped) {
        List<Byte> escapedByteList = new ArrayList<>();
        for (int i = 0; i < unescaped.length; i++) {
            byte b = unescaped[i];
            if (b == STX.code || b == ETX.code || b == DLE.code) {
                escapedByteList.add(DLE.code);
                if (b == STX.code) {
                    escapedByteList.add(STX.escapedCode);
                } else if (b == ETX.code) {
                    escapedByteList.add(ETX.escapedCode);
                } else if (b == DLE.code) {
                    escapedByteList.add(DLE.escapedCode);
                }
            } else {
                escapedByteList.add(b);
            }
        }
        byte[] escapeBytes = new byte[escapedByteList.size()];
        for (int i2 = 0; i2 < escapedByteList.size(); i2++) {

            escapeBytes[i2] = escapedByteList.get(i2).byteValue();
        }
        return escapeBytes;
    }

    static byte[] unescape(byte[] escaped) {
        List<Byte> byteList = new ArrayList<>();

        // Starts at -1 so the first byte is never treated as following a DLE.
        byte byte2 = -1;
        for (int i = 0; i < escaped.length; i++) {
            byte tmpByte2 = escaped[i];
            // A DLE byte itself is dropped, and a substitute right after a DLE is turned back into
            // its control byte, so {16, 34, 5} becomes {2, 5}; unescaped STX and ETX bytes pass
            // through, keeping the frame delimiters in place.
            if (byte2 != -1 && byte2 == DLE.code
                    && (tmpByte2 == STX.escapedCode || tmpByte2 == ETX.escapedCode
                            || tmpByte2 == DLE.escapedCode) || tmpByte2 == DLE.code) {
                if (tmpByte2 == STX.escapedCode) {

                    byteList.add(STX.code);
                } else if (tmpByte2 == ETX.escapedCode) {

                    byteList.add(ETX.code);
                } else if (tmpByte2 == DLE.escapedCode) {

                    byteList.add(DLE.code);
                }
            } else {

                byteList.add(tmpByte2);
            }
            byte2 = tmpByte2;
        }

        byte[] unescapeBytes = new byte[byteList.size()];
        for (int i2 = 0; i2 < byteList.size(); i2++) {
            unescapeBytes[i2] = byteList.get(i2);
        }
        return unescapeBytes;
    }

    /**
     * Prints the stack trace and returns null when MessageDigest cannot supply the requested
     * algorithm.
     */
    private static byte[] digest(byte[] salt) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("");
            messageDigest.update(salt);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads one or two bytes as an unsigned big-endian value: {1, 44} gives 300 and {255} gives
     * 255; null and any other length give 0.
     */
    public static int toInt(byte[] d) {
        if (d == null) {
            return 0;
        }
        if (d.length == 2) {
            return ((d[0] & 255) << 8) | (d[1] & 255);
        }
        if (d.length == 1) {
            return d[0] & 255;
        }
        return 0;
    }
}
