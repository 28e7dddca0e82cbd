/*
 * Memory cache options; codes 1 and 2 are separate bits, so both can be set together.
 */
package unnamed;

/**
 * How a request uses the memory cache; c is its bit in ImageRequest.flags.
 */
public enum MemoryPolicy {
    NO_CACHE(1), NO_STORE(2);

    public final int c;

    MemoryPolicy(int c) {
        this.c = c;
    }
}
