/*
 * Maps a code to a Di2Kind by scanning VALUES, returning UNKNOWN when no code matches, so 0x01
 * gives DI2.
 */
package unnamed;

public enum Di2Kind {
    DI2(0x01),
    UNKNOWN(0xffff);

    public static final Di2Kind[] VALUES = Di2Kind.values();

    public final int code;

    Di2Kind(int code) {
        this.code = code;
    }

    public static Di2Kind fromCode(int code) {
        for (Di2Kind kind : VALUES) {
            if (kind.code == code) return kind;
        }
        return UNKNOWN;
    }
}
