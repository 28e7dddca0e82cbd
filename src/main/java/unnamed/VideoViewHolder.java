/*
 * Holds only fields and no behaviour: each field points at one child view of a video card, and
 * stays null until the code that fills the holder assigns it. The class is package-private, so
 * only code in this package can fill or read it, and a view added to the card layout needs a field
 * here and an assignment where the holder is filled.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Views of one video card in the video grids, kept in the card's tag.
 */
final class VideoViewHolder {
    ImageView thumbnailImage;
    ImageView userAvatarImage;
    ImageView segmentImage;
    ImageView stravaImage;
    ImageView userMenuImage;
    RelativeLayout userMenuView;
    TextView startTrainingButton;
    TextView videoSegmentsButton;
    TextView segmentFullVideoButton;
    TextView viewOnStravaButton;
    TextView showProfileButton;
    TextView activityTypeField;
    TextView userNameField;
    TextView titleField;
    TextView distanceField;
    TextView distanceUnitField;
    ImageView slopeCategoryImage;
    TextView positiveSlopeMetersField;
    TextView durationMinutesField;
    TextView durationMinutesUnitField;
    TextView estimatedKinosField;
    TextView estimatedAvgWattField;
    TextView bestKinosField;
    TextView bestAvgWattField;
    ImageView trainingModeImage;
}
