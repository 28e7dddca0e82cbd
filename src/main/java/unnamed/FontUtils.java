/*
 * Loads the typeface once and sets it on every view in the list that is a TextView or a subclass,
 * such as Button. Any other view is skipped.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Sets a font from the app's assets on text views.
 */
public final class FontUtils {

    public static void applyFont(Context context, List<View> views, String assetPath) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        for (View view : views) {
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeface);
            }
        }
    }
}
