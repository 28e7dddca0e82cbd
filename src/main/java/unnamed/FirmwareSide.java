/*
 * The flash side a revision string names; anything else is UNKNOWN.
 */
package unnamed;

/**
 * Firmware bank a revision string names, by its ".a" or ".b" suffix.
 */
public enum FirmwareSide {
    A_SIDE,
    B_SIDE,
    UNKNOWN,
}
