/*
 * Groups the icon and the text views that one training log row fills; the fields are
 * package-private and null until assigned.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one training log row, kept in the row's tag.
 */
final class RowViewHolder {
    TextView title;
    ImageView activityIcon;
    TextView sessions;
    TextView dates;
    TextView trainingMode;
    TextView duration;
    TextView distance;
    TextView kinos;
    TextView avgPower;
}
