/*
 * Holds a single shared string constant that tags ANT sensor connection identifiers.
 */
package unnamed;

/**
 * Prefix of the identifiers of ANT sensor connections, as "BTLE" is for Bluetooth ones.
 */
public final class Constants {
    public static final String ANT_ID_PREFIX = "ANT";
}
