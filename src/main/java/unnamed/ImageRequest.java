/*
 * Wraps a Picasso RequestCreator: the chaining methods configure it and return this, and into
 * starts the load.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

/**
 * One image load of ImageLoader. flags holds the MemoryPolicy bits, applied when the load starts.
 */
public final class ImageRequest {
    public int flags;
    public boolean fadeIn = true;
    private RequestCreator creator;

    ImageRequest(RequestCreator creator) {
        this.creator = creator;
    }

    public ImageRequest transform(final ImageTransformation transformation) {
        // Adapts the app's transformation; Picasso keys cached results by key, so two
        // transformations with the same name share them.
        creator.transform(new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                return transformation.transform(source);
            }

            @Override
            public String key() {
                return transformation.getName();
            }
        });
        return this;
    }

    public ImageRequest centerCrop() {
        creator.centerCrop();
        return this;
    }

    public ImageRequest resize(int width, int height) {
        creator.resize(width, height);
        return this;
    }

    public ImageRequest placeholder(int resourceId) {
        creator.placeholder(resourceId);
        return this;
    }

    public void into(ImageView view, Callback callback) {
        for (MemoryPolicy policy : MemoryPolicy.values()) {
            // Each MemoryPolicy whose bit c is set in flags is passed on by name, so the app's
            // constant names must match Picasso's or valueOf throws.
            if ((flags & policy.c) != 0) {
                creator.memoryPolicy(com.squareup.picasso.MemoryPolicy.valueOf(policy.name()));
            }
        }
        if (!fadeIn) {
            // noFade is applied only when fadeIn was cleared before this call.
            creator.noFade();
        }
        creator.into(view, callback);
    }

    public void into(BitmapTarget target) {
        // This target overload applies neither flags nor fadeIn.
        creator.into(target);
    }
}
