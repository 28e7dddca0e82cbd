/*
 * Wraps a Picasso instance so callers get ImageRequest objects instead of Picasso types.
 */
package unnamed;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Loads images from URLs or resources into views, through Picasso.
 */
public final class ImageLoader {
    private Picasso picasso;

    private ImageLoader(Picasso picasso) {
        this.picasso = picasso;
    }

    /**
     * The constructor is private, so this is the only way to make a loader.
     */
    public static ImageLoader with(Context context) {
        return new ImageLoader(Picasso.with(context));
    }

    public ImageRequest load(String url) {
        return new ImageRequest(picasso.load(url));
    }

    public ImageRequest load(int resourceId) {
        return new ImageRequest(picasso.load(resourceId));
    }
}
