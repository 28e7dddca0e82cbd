/*
 * Adapts Picasso's Target to two abstract callbacks, dropping the load source and the error
 * drawable.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Receives a bitmap that ImageLoader loaded, or the failure. The caller keeps a reference to it
 * while the load runs.
 */
public abstract class BitmapTarget implements Target {
	public abstract void onBitmapLoaded(Bitmap bitmap);

	public abstract void onBitmapFailed();

	@Override
	public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		onBitmapLoaded(bitmap);
	}

	@Override
	public final void onBitmapFailed(Drawable errorDrawable) {
		onBitmapFailed();
	}

	/**
	 * The placeholder is ignored, so nothing is shown while the load runs.
	 */
	@Override
	public final void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
