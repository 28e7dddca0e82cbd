/*
 * Holds three calibration coefficients and converts them to and from a byte form: a type code of 1
 * followed by the three floats in order. Instances are built either from curve parameters or by
 * parsing bytes in that form.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class RunningCalibration implements ActivityControlCapability.CalibrationPart {
   private static final Logger LOG = new Logger("RunCalibrationData");
   private final float mA;
   private final float mB;
   private final float mC;

   private RunningCalibration(float mA, float mB, float mC) {
      this.mA = mA;
      this.mB = mB;
      this.mC = mC;
   }

   /**
    * Only dataType 0 is encoded. Any other value returns null, and so does a write failure, which
    * is logged with its stack trace.
    */
   @Override
   public final byte[] toBytes(int dataType) {
      byte[] data = null;
      if(dataType == 0) {
         try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(1);
            stream.write(ByteConverter.floatToBytes(this.mA));
            stream.write(ByteConverter.floatToBytes(this.mB));
            stream.write(ByteConverter.floatToBytes(this.mC));
            data = stream.toByteArray();
         } catch (Exception e) {
            LOG.error(new Object[]{"getData", e.getMessage()});
            e.printStackTrace();
         }
      }

      return data;
   }

   @Override
   public final String toString() {
      return "RunningCalibration [mA=" + this.mA + ", mB=" + this.mB + ", mC=" + this.mC + "]";
   }

   /**
    * Narrows each double coefficient to float, so precision beyond float range is lost.
    */
   public static RunningCalibration fromParams(CurveMath.CurveParams cp) {
      return new RunningCalibration((float)cp.coeffA, (float)cp.coeffB, (float)cp.coeffC);
   }

   /**
    * Parse data in a byte array into 3 coefficients
    * @param data The byte array to parse
    * @return the parsed calibration, or null if the data could not be parsed
    */
   static RunningCalibration fromData(byte[] data) {
      RunningCalibration cd = null;

      try {
         ByteReader reader = new ByteReader(data);
         int typeCode = reader.readUint8();
         // Any type code other than 1 is logged and yields null. A short or unreadable array
         // throws, and the catch below also yields null after logging the bytes.
         if(typeCode == 1) {
            float mA = reader.readFloat();
            float mB = reader.readFloat();
            float mC = reader.readFloat();
            cd = new RunningCalibration(mA, mB, mC);
         } else {
            LOG.error(new Object[]{"fromData unexpected type code", Integer.valueOf(typeCode), "only GROUND_CONTACT_TIME_CODE supported", Integer.valueOf(1)});
         }
      } catch (Exception e) {
         LOG.error(new Object[]{"fromData", e.getMessage(), Arrays.toString(data)});
         e.printStackTrace();
      }

      return cd;
   }
}
