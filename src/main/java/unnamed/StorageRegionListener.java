/*
 * Receives a storage region code, or a failure signal.
 */
package unnamed;

public interface StorageRegionListener {
    void onRegionLoaded(String code);

    void onRegionFailed();
}
