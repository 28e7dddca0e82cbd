package unnamed;

final class Utf8 {

   public static boolean isValidUtf8(byte[] bytes, int index, int limit) {
      return findInvalidIndex(bytes, index, limit) == 0;
   }

   /**
    * Returns 0 when the range is well-formed and -1 on a malformed sequence. A sequence cut off at
    * limit returns a nonzero value whose low byte is the lead byte.
    */
   public static int findInvalidIndex(byte[] bytes, int index, int limit) {
      // Skip leading ASCII bytes.
      while (index < limit && bytes[index] >= 0) {
         index++;
      }

      if (index >= limit) {
         return 0;
      }

      while (index < limit) {
         // Bytes widen with their sign, so 0x80..0xFF become -128..-1. Every bound is cast to byte
         // so both sides compare in that same range.
         int byte1 = bytes[index++];
         if (byte1 < 0) {
            // Non-ASCII byte

            if (byte1 < (byte) 0xE0) {
               // Two-byte form

               // Simple-pass an overlong 2-byte check by catching C0 and C1 values.
               if (index < limit) {
                  // Leads below C2 fail, which covers stray continuation bytes and overlong C0/C1.
                  // A continuation byte is any value at most (byte) 0xBF.
                  if (byte1 >= (byte) 0xC2 && bytes[index++] <= (byte) 0xBF) {
                     // Valid 2-byte sequence
                     continue;
                  }
                  // Invalid sequence
                  return -1;
               } else {
                  // Truncated sequence: return the leading byte.
                  return byte1;
               }
            } else if (byte1 < (byte) 0xF0) {
               // Three-byte form

               // Simple-pass an overlong 3-byte check by catching E0 + 80..9F sequence.
               if (index < (limit - 1)) {
                  int byte2 = bytes[index++];
                  if (((byte2 <= (byte) 0xBF)
                      && (byte1 != (byte) 0xE0 || byte2 >= (byte) 0xA0))
                      // Reject surrogates by catching ED + A0..BF sequence.
                      && (byte1 != (byte) 0xED || byte2 < (byte) 0xA0)
                      && bytes[index++] <= (byte) 0xBF) {
                     continue;
                  }
                  // Invalid sequence
                  return -1;
               } else {
                  // Truncated sequence
                  return malformedTail(bytes, index, limit);
               }
            } else {
               // Four-byte form

               // Simple-pass an overlong 4-byte check by catching F0 + 80..8F sequence.
               if (index < (limit - 2)) {
                  int byte2 = bytes[index++];
                  // The shift test rejects F0 followed by 80..8F, F4 followed by 90..BF, and leads
                  // F5..FF. Example: F0 90 gives 0 + (-112 + 0x70) = 0, so it is accepted.
                  if (byte2 > (byte) 0xBF
                      || ((((byte1 << 28) + (byte2 + 0x70)) >> 30) != 0)
                      || bytes[index++] > (byte) 0xBF
                      || bytes[index++] > (byte) 0xBF) {
                     return -1;
                  }
                  continue;
               }
               // Truncated sequence
               return malformedTail(bytes, index, limit);
            }
         }
      }

      return 0;
   }

   static int packTwoBytes(int byte1, int byte2) {
      // Returns -1 for a lead above F4 or a non-continuation second byte. Otherwise the lead stays
      // in bits 0..7, so the result is neither 0 nor -1.
      return (byte1 > (byte) 0xF4 || byte2 > (byte) 0xBF) ? -1 : byte1 ^ (byte2 << 8);
   }

   static int packThreeBytes(int byte1, int byte2, int byte3) {
      return (byte1 > (byte) 0xF4 || byte2 > (byte) 0xBF || byte3 > (byte) 0xBF) ? -1 : byte1 ^ (byte2
              << 8) ^ (byte3 << 16);
   }

   private static int malformedTail(byte[] bytes, int pos, int limit) {
      // pos is just past the lead byte and only 0 to 2 bytes remain. Longer tails take the
      // full-sequence path instead.
      final int byte1 = bytes[pos - 1];
      switch (limit - pos) {
         case 0:
            // Empty tail: only the leading byte is left.
            return byte1 > (byte) 0xF4 ? -1 : byte1;
         case 1:
            // One more byte in the tail.
            return packTwoBytes(byte1, bytes[pos]);
         case 2:
            return packThreeBytes(byte1, bytes[pos], bytes[pos + 1]);
         default:
            throw new AssertionError();
      }
   }
}
