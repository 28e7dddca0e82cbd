/*
 * Carries one ImageView reference in a public field.
 */
package unnamed;

import android.widget.ImageView;

public final class IconHolder {
    public ImageView icon;
}
