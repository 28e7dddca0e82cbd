/*
 * Gender constants, each carrying an integer code. The static block fills a SparseArray keyed by
 * code and fails class initialization with an AssertionError if two constants share a code.
 */
package unnamed;

import android.util.SparseArray;

@SuppressWarnings("JavaDoc")
public final class GenderTypes {



    public enum Gender {

        NONE(0),
        MALE(1),
        FEMALE(2);

        public static final Gender[] valuesArray = values();
        private static SparseArray<Gender> codeMap = new SparseArray<Gender>();

        static {

            Gender[] values = valuesArray;
            for (Gender type : values) {

                // indexOfKey is non-negative only when the code is already mapped.
                if (codeMap.indexOfKey(type.code) >= 0) {

                    throw new AssertionError("Non unique code " + type.code);
                }
                codeMap.put(type.code, type);
            }
        }

        private Gender(int code) {

            this.code = code;
        }



        public final int code;

    }





}
