/*
 * Public mutable fields that start as null and 0 until assigned.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one search row's thumbnail and title views and the position it shows.
 */
public final class ViewHolder2 {
    public ImageView image;
    public TextView label;
    public int position;
}
