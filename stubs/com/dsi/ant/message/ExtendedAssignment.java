package com.dsi.ant.message;

/** Stand-in for the ANT SDK's ExtendedAssignment: the extended assignment flags byte. */
public final class ExtendedAssignment {
    public static final int FLAG_BACKGROUND_SCANNING = 0x01;

    private int flags;

    public ExtendedAssignment() {
        this(0);
    }

    public ExtendedAssignment(int flags) {
        this.flags = flags;
    }

    public int getFlagsByte() {
        return flags;
    }

    public void enableBackgroundScanning() {
        flags |= FLAG_BACKGROUND_SCANNING;
    }

    public boolean isBackgroundScanningEnabled() {
        return MessageUtils.isFlagSet(FLAG_BACKGROUND_SCANNING, flags);
    }

    @Override
    public String toString() {
        return "Extended assignment=" + MessageUtils.getHexString(flags);
    }
}
