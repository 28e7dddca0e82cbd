/*
 * Maps the symbols "-" and "+" to int offsets, with "-" given a negative hex literal, and starts
 * in MODE_ONE.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class SymbolOffsets
{
    Map<String, Integer> offsets;
    int mode;

    public SymbolOffsets()
    {
        mode = 0;
        offsets = null;
        mode = OffsetMode.MODE_ONE;
        offsets = new HashMap<String, Integer>(); 
        offsets.put("-", 0xffffffd3);
        offsets.put("+", 40);
    }

    /**
     * Holds the mode constants 1 and 2, which are also listed in VALUES.
     */
    public static final class OffsetMode
    {

        public static final int MODE_ONE = 1;
        public static final int MODE_TWO = 2;
        private static final int VALUES[] = {
            MODE_ONE, MODE_TWO
        };

        protected OffsetMode()
        {
            super();
        }
    }
}
