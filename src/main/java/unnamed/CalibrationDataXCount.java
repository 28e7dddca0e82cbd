/*
 * Holds one exercise-counting calibration as immutable values and converts it to and from two byte
 * blocks. parse reads part 0 and, when its flag byte asks for it, part 1. Part 0 holds a flag
 * byte, then axis, orientation, filter, a signed 16-bit cutoff, crossings and four unsigned 16-bit
 * limits. Part 1 holds a revision byte and then the exercise type. toBytes(0) and toBytes(1) write
 * those same layouts back. equals and hashCode cover every serialized field plus the fixed format
 * revision, and leave out the tag.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class CalibrationDataXCount implements ActivityControlCapability.CalibrationPart {
    private static final Logger log = new Logger("CalibrationDataXCount");
    private final String tag;
    private final int axis;
    private final int exerciseType;
    private final int sensorOrientation;
    private final int filterFrequency;
    private final int cutoff;
    private final int crossingsPerCount;
    /**
     * Comes from bit 1 (value 2) of the part-0 flag byte and is written back to the same bit.
     */
    private final boolean asymmetric;
    private final int minRepetitionDuration;
    private final int maxRepetitionDuration;
    private final int minAccelerationRange;
    private final int maxAccelerationRange;
    /**
     * Always 1, set by the constructor, and written as the first byte of part 1. parse reads and
     * discards that byte, so a different revision in the input never reaches this field.
     */
    private final int formatRevision;

    /**
     * Only parse calls this in the shown code, and it always passes the tag "fromData". The tag is
     * written to neither part and is ignored by equals and hashCode.
     */
    private CalibrationDataXCount(String tag, int axis, int exerciseType, int sensorOrientation, int filterFrequency, int cutoff, int crossingsPerCount, boolean asymmetric, int minRepetitionDuration, int maxRepetitionDuration, int minAccelerationRange, int maxAccelerationRange) {
        this.tag = tag;
        this.axis = axis;
        this.exerciseType = exerciseType;
        this.sensorOrientation = sensorOrientation;
        this.filterFrequency = filterFrequency;
        this.cutoff = cutoff;
        this.crossingsPerCount = crossingsPerCount;
        this.asymmetric = asymmetric;
        this.minRepetitionDuration = minRepetitionDuration;
        this.maxRepetitionDuration = maxRepetitionDuration;
        this.minAccelerationRange = minAccelerationRange;
        this.maxAccelerationRange = maxAccelerationRange;
        this.formatRevision = 1;
    }

    @Override
    public final String toString() {
        return "CalibrationDataXCount [tag=" + this.tag + ", axis=" + this.axis + ", exerciseType=" + this.exerciseType + ", sensorOrientation=" + this.sensorOrientation + ", filterFrequency=" + this.filterFrequency + ", cutoff=" + this.cutoff + ", crossingsPerCount=" + this.crossingsPerCount + ", asymmetric=" + this.asymmetric + ", minRepetitionDuration=" + this.minRepetitionDuration + ", maxRepetitionDuration=" + this.maxRepetitionDuration + ", minAccelerationRange=" + this.minAccelerationRange + ", maxAccelerationRange=" + this.maxAccelerationRange + ", formatRevision=" + this.formatRevision + "]";
    }

    /**
     * Part 0 must supply 15 bytes (six single bytes plus five 16-bit values). part1Data is read
     * only when bit 0x80 of the flag byte is set. Each part-1 byte is taken only while bytes
     * remain, so an empty or one-byte part 1 leaves the exercise type that came from the flag
     * byte.
     */
    static CalibrationDataXCount parse(final byte[] part0Data, final byte[] part1Data) {
        // The default type 1 becomes 2 when bit 0 of the flag byte is clear, and a part-1 type
        // byte overrides either value. For example, flag 0x82 gives asymmetric true with part 1
        // present: the type is 2 unless part 1 has a second byte.
        int exerciseType = 1;
        ByteReader part0Reader = new ByteReader(part0Data);
        int config = part0Reader.readUint8();
        boolean revsDetection = (config & 1) != 0;
        boolean asymmetric = (config & 2) != 0;
        boolean hasPart1 = (config & 0x80) != 0;
        if (!revsDetection) {
            exerciseType = 2;
        }
        int axis = part0Reader.readUint8();
        int sensorOrientationReal = part0Reader.readUint8();
        int filterFrequency = part0Reader.readUint8();
        // The cutoff is signed, so it lies in -32768..32767, the same range toBytes enforces on
        // the way out.
        int cutoffReal = part0Reader.readInt16();
        int crossingsPerCount = part0Reader.readUint8();
        int minRepetitionDuration = part0Reader.readUint16();
        int maxRepetitionDuration = part0Reader.readUint16();
        int minAccelerationRange = part0Reader.readUint16();
        int maxAccelerationRange = part0Reader.readUint16();
        if (hasPart1) {
            ByteReader part1Reader = new ByteReader(part1Data);
            // Skip the format revision.
            if (part1Reader.remaining() > 0) {
                part1Reader.readUint8();
            }
            if (part1Reader.remaining() > 0) {
                exerciseType = part1Reader.readUint8();
            }
        }
        return new CalibrationDataXCount("fromData", axis, exerciseType, sensorOrientationReal, filterFrequency, cutoffReal, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
    }

    /**
     * Each part is built in a fresh ByteArrayOutputStream. Part 0 always sets flag bit 0x80, so a
     * later parse of these bytes expects part 1 and takes the exercise type from it.
     */
    @Override
    public final byte[] toBytes(int partIndex) {
        byte[] data;
        // The flag bit stays 1 only when exerciseType is 1. Any other type clears it; for example,
        // type 3 with asymmetric false gives the flag byte 0x80, and part 1 carries the 3.
        int revsBit = 1;
        try {
            ByteArrayOutputStream os;
            if (partIndex == 0) {
                os = new ByteArrayOutputStream();
                int type = this.exerciseType;
                if (type != 1) {
                    revsBit = 0;
                }
                os.write((revsBit | (this.asymmetric ? 2 : 0)) | 128);
                // OutputStream.write(int) keeps only the low 8 bits, so axis, orientation, filter
                // and crossings values above 255 are written modulo 256.
                os.write(this.axis);
                os.write(this.sensorOrientation);
                os.write(this.filterFrequency);
                int cutoff = this.cutoff;
                // The cutoff must fit a signed 16-bit value. Outside that range the method throws
                // IllegalArgumentException carrying the value, rather than writing a wrapped
                // number.
                if (cutoff < -32768 || cutoff > 32767) {
                    throw new IllegalArgumentException(String.valueOf(cutoff));
                }
                os.write(ByteConverter.shortToBytes(cutoff));
                os.write(this.crossingsPerCount);
                os.write(ByteConverter.uint16ToBytes(this.minRepetitionDuration));
                os.write(ByteConverter.uint16ToBytes(this.maxRepetitionDuration));
                os.write(ByteConverter.uint16ToBytes(this.minAccelerationRange));
                os.write(ByteConverter.uint16ToBytes(this.maxAccelerationRange));
                data = os.toByteArray();
            } else if (partIndex == 1) {
                os = new ByteArrayOutputStream();
                os.write(this.formatRevision);
                os.write(this.exerciseType);
                data = os.toByteArray();
            } else {
                // Only parts 0 and 1 exist; any other index raises AssertionError.
                throw new AssertionError("Invalid part " + partIndex);
            }
            return data;
        } catch (IOException e) {
            throw new AssertionError(e.getMessage());
        }
    }

    /**
     * Folds the fields with multiplier 31 in alphabetical order and encodes the boolean as 1231 or
     * 1237, the same values Boolean.hashCode uses. The tag is left out, which keeps hashCode
     * consistent with equals.
     */
    @Override
    public final int hashCode() {
        int asymmetricHash;
        int result = 1;
        if (this.asymmetric) {
            asymmetricHash = 1231;
        } else {
            asymmetricHash = 1237;
        }
        result = (((((((((((((((((((((((result * 31) + asymmetricHash) * 31) + this.axis) * 31) + this.crossingsPerCount) * 31) + this.cutoff) * 31) + this.exerciseType) * 31) + this.filterFrequency) * 31) + this.formatRevision) * 31) + this.maxAccelerationRange) * 31) + this.maxRepetitionDuration) * 31) + this.minAccelerationRange) * 31) + this.minRepetitionDuration) * 31) + this.sensorOrientation;
        return result;
    }

    /**
     * Two objects are equal only if they have exactly the same class and all fields except the tag
     * match.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CalibrationDataXCount other = (CalibrationDataXCount) obj;
        if (this.asymmetric != other.asymmetric) {
            return false;
        }
        if (this.axis != other.axis) {
            return false;
        }
        if (this.crossingsPerCount != other.crossingsPerCount) {
            return false;
        }
        if (this.cutoff != other.cutoff) {
            return false;
        }
        if (this.exerciseType != other.exerciseType) {
            return false;
        }
        if (this.filterFrequency != other.filterFrequency) {
            return false;
        }
        if (this.formatRevision != other.formatRevision) {
            return false;
        }
        if (this.maxAccelerationRange != other.maxAccelerationRange) {
            return false;
        }
        if (this.maxRepetitionDuration != other.maxRepetitionDuration) {
            return false;
        }
        if (this.minAccelerationRange != other.minAccelerationRange) {
            return false;
        }
        if (this.minRepetitionDuration != other.minRepetitionDuration) {
            return false;
        }
        if (this.sensorOrientation != other.sensorOrientation) {
            return false;
        }
        return true;
    }
}
