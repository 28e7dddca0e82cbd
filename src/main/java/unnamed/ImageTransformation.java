/*
 * A bitmap change, plus the name that identifies it to the cache.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * A change ImageLoader makes to a loaded bitmap before it is shown; getName tells it apart in
 * the cache.
 */
public interface ImageTransformation {
    Bitmap transform(Bitmap source);

    String getName();
}
