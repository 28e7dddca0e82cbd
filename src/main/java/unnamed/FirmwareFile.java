/*
 * Names a firmware version and its download source. getFile maps a version and kind to a fixed
 * path in the cache.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * A firmware image the server offers: its version and where it is downloaded from. The image is
 * kept in the app's cache, one file per version and kind.
 */
public final class FirmwareFile {

    public enum FirmwareFileKind {
        BIN,
        WFFIRMWARE
    }

    public final String version;
    private final String url;

    public FirmwareFile(String version, String url) {
        this.version = version;
        this.url = url;
    }

    public String getUrl(FirmwareFileKind kind) {
        return url;
    }

    public File getFile(Context context, FirmwareFileKind kind) {
        // Example: version "1.2" and BIN give firmware-1.2.bin in the cache directory. The same
        // version and kind always give the same path, so a new download overwrites the old file.
        return new File(context.getCacheDir(), "firmware-" + version + "." + kind.name().toLowerCase());
    }
}
