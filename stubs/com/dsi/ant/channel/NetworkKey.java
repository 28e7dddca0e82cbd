package com.dsi.ant.channel;

import java.util.Arrays;

/** Stand-in for the ANT SDK's NetworkKey: the 8-16 byte key of a private ANT network. */
public final class NetworkKey {
    private final byte[] key;

    public NetworkKey(byte[] key) {
        this.key = key.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NetworkKey && Arrays.equals(key, ((NetworkKey) o).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
