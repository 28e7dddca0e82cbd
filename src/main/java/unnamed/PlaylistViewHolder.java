/*
 * Plain holder for the views of one playlist card: a progress layout with a gauge and text, a
 * completed layout, and the card's image and text views.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrilia.api.helper.ui.CustomGauge;

/**
 * Views of one playlist card, kept in the card's tag.
 */
final class PlaylistViewHolder {
    View progressLayout;
    CustomGauge gauge;
    TextView progressText;
    View completeLayout;
    ImageView thumbnail;
    TextView videosCount;
    ImageView avatar;
    TextView username;
    TextView title;
}
