/*
 * Declares the possible outcomes of a display load; isSuccess is true only for SUCCESS.
 */
package unnamed;

/**
 * Loading a {@link DisplayConfiguration} onto a display.
 */
public interface RflktLoader {

    enum LoadResult {
        SUCCESS, BUSY, CONFIG_ERROR, CONNECTION_ERROR, DEVICE_ERROR, LOAD_ALREADY_IN_PROGRESS, TIMEOUT;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }
}
