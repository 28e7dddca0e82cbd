/*
 * Loads a drawable resource through the context's theme.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableHelper {
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
