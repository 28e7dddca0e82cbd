/*
 * Holds an image view, its width and height, and a training mode defaulting to DEFAULT.
 */
package unnamed;

import android.widget.ImageView;

public final class ImageSlot {
	private ImageView imageView = null;
	private int width = 0;
	private int height = 0;
	private TrainingController.TrainingMode mode = TrainingController.TrainingMode.DEFAULT;
}
