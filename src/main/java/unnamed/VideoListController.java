/*
 * Shows a horizontal, fixed-size list of media cards and forwards taps on each card's menu buttons
 * to an OnVideoActionListener. setVideos creates the adapter on its first call; later calls swap
 * the adapter's list and refresh every card. Binding fills one card from one MediaItem and loads
 * its images through ImageLoader with the gradient and circle transformations. It picks which
 * buttons show from the config's tilesUrl, profileButtonsHidden, activityButtonEnabled and the
 * application's premium flag. The controller and adapter share selectedPosition and selectedView
 * to track which card's user menu is open across taps and rebinds.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrilia.api.helper.JalriliaApplication;
import unnamed.MediaItem.Size;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class VideoListController {
    /**
     * Read on each bind, so a change reaches only the cards bound after it, such as after
     * setVideos refreshes them.
     */
    public boolean profileButtonsHidden;

    /**
     * Its tilesUrl decides whether cards show the activity type label.
     */
    AppConfig config = AppConfig.getInstance();

    /*
     * Recycler view
     */
    private List<MediaItem> videos = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /*
     * Internals
     */
    int selectedPosition = -1;
    /**
     * selectedPosition is the adapter position of the card whose menu is open, or -1 when none is
     * open. selectedView is that open menu view; because cards are recycled, bind moves it to
     * whichever view now shows selectedPosition.
     */
    View selectedView;

    boolean activityButtonEnabled;

    Activity activity;

    /*
     * Event callback
     */
    OnVideoActionListener listener;


    /*
     *  Constructor
     */
    public VideoListController(Activity activity, RecyclerView recyclerView,
                              OnVideoActionListener listener) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.listener = listener;

        // Recycler view size does not depend on the adapter contents
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);

        this.activityButtonEnabled = true;
    }


    /*
     * Setters
     */
    public final void setVideos(List<MediaItem> videos) {
        // The list is stored without copying and the adapter holds the same reference, so the
        // caller's later edits appear on the next refresh. Before the first call no adapter is
        // attached and nothing is listed; later calls reuse the adapter, and notifyDataSetChanged
        // rebinds the visible cards.
        this.videos = videos;

        if (this.adapter == null) {
            this.adapter = new VideoAdapter(this.videos);
            this.recyclerView.setAdapter(this.adapter);
        } else {
            ((VideoAdapter) this.adapter).videos = this.videos;
            this.adapter.notifyDataSetChanged();
        }
    }


    /*
     * Actions
     */
    public final void show() {
        // Only changes visibility; cards appear once setVideos has supplied a list.
        this.recyclerView.setVisibility(View.VISIBLE);
    }


    /*
     * Adapter
     */
    final class VideoAdapter extends RecyclerView.Adapter {
        List<MediaItem> videos = new ArrayList<>();
        /**
         * Set in onCreateViewHolder and used in bind for strings and drawables; RecyclerView
         * creates a holder before it binds one, so the value is set by then.
         */
        private Context appContext;


        /*
         * ViewHolder
         */
        public final class VideoViewHolder extends RecyclerView.ViewHolder {
            /**
             * Each holder looks up all of its card views once, when the card is inflated, so
             * binding only sets values.
             */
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
            TextView showActivityButton;
            TextView activityTypeField;
            TextView userNameField;
            TextView titleField;
            TextView distanceField;
            TextView distanceUnitField;
            ImageView slopeCategoryImage;
            TextView positiveSlopeField;
            TextView durationMinutesField;
            TextView durationUnitField;
            TextView estimatedKinosField;
            TextView estimatedAvgWattField;

            public VideoViewHolder(View v) {
                super(v);

                this.thumbnailImage = (ImageView) v.findViewById(R.id.videoThumbnailImage);
                this.userAvatarImage = (ImageView) v.findViewById(R.id.videoUserAvatarImage);
                this.segmentImage = (ImageView) v.findViewById(R.id.videoSegmentImage);
                this.stravaImage = (ImageView) v.findViewById(R.id.videoStravaImage);
                this.userMenuImage = (ImageView) v.findViewById(R.id.videoUserMenuImage);
                this.userMenuView = (RelativeLayout) v.findViewById(R.id.videoUserMenuView);
                this.startTrainingButton = (TextView) v.findViewById(R.id.videoUserMenuStartTrainingButton);
                this.videoSegmentsButton = (TextView) v.findViewById(R.id.videoUserMenuVideoSegments);
                this.segmentFullVideoButton= (TextView) v.findViewById(R.id.videoUserMenuSegmentFullVideo);
                this.viewOnStravaButton = (TextView) v.findViewById(R.id.videoUserMenuViewOnStrava);
                this.showProfileButton = (TextView) v.findViewById(R.id.videoUserMenuShowProfileButton);
                this.showActivityButton = (TextView) v.findViewById(R.id.videoUserMenuShowActivityButton);

                this.activityTypeField = (TextView) v.findViewById(R.id.videoActivityTypeField);
                this.userNameField = (TextView) v.findViewById(R.id.videoUserNameField);
                this.titleField = (TextView) v.findViewById(R.id.videoTitleField);
                this.distanceField = (TextView) v.findViewById(R.id.videoDistanceField);
                this.distanceUnitField = (TextView) v.findViewById(R.id.videoDistanceUnitField);
                this.slopeCategoryImage = (ImageView) v.findViewById(R.id.slopeCategoryImage);
                this.positiveSlopeField = (TextView) v.findViewById(R.id.videoPositiveSlopeMetersField);
                this.durationMinutesField = (TextView) v.findViewById(R.id.videoDurationMinutesField);
                this.durationUnitField = (TextView) v.findViewById(R.id.videoDurationMinutesUnitField);
                this.estimatedKinosField = (TextView) v.findViewById(R.id.videoEstimatedKinosField);
                this.estimatedAvgWattField = (TextView) v.findViewById(R.id.videoEstimatedAvgWattField);
            }
        }

        /*
         * Constructor
         */
        public VideoAdapter(List<MediaItem> videos) {
            this.videos = videos;
        }


        /*
         * Overrides
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            this.appContext = viewGroup.getContext().getApplicationContext();
            // attachToRoot is false because RecyclerView adds the card itself; passing the parent
            // still gives the card its layout parameters.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.homepage_video_list_card, viewGroup, false);

            return new VideoViewHolder(v);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The adapter uses the raw Adapter type, so holders arrive as RecyclerView.ViewHolder
            // and are cast here. RecyclerView binds only positions below getItemCount, so
            // videos.get stays in range.
            VideoViewHolder premiumViewHolder = (VideoViewHolder) holder;

            // Get video item
            final MediaItem item = this.videos.get(position);
            final String premium = item.premium;

            // Hide extra buttons by default
            premiumViewHolder.segmentImage.setVisibility(View.GONE);
            // Holders are reused, so any visibility left by an earlier premium item is reset
            // before this item's conditions turn buttons back on.
            premiumViewHolder.stravaImage.setVisibility(View.GONE);
            premiumViewHolder.videoSegmentsButton.setVisibility(View.GONE);
            premiumViewHolder.segmentFullVideoButton.setVisibility(View.GONE);
            premiumViewHolder.viewOnStravaButton.setVisibility(View.GONE);

            // Load image from URL
            ImageLoader.with(activity)
                    .load(item.getTitle(Size.TYPE_MEDIUM))
                    .transform(new GradientOverlayTransformation())
                    .centerCrop()
                    .resize(320, 180)
                    .placeholder(R.drawable.video_list_default_thumbnail_card)
                    .into(premiumViewHolder.thumbnailImage, null);


            // The thumbnail URL comes from getTitle(TYPE_MEDIUM) and the avatar URL from
            // getDescription(TYPE_SMALL). A null avatar URL falls back to the default avatar
            // drawable, and both avatar paths get the circle transform with its default border.
            String userAvatarUrl = item.getDescription(Size.TYPE_SMALL);
            if (userAvatarUrl != null) {
                ImageLoader.with(activity)
                        .load(userAvatarUrl)
                        .transform(new CircleTransformation())
                        .placeholder(R.drawable.video_list_default_avatar_card)
                        .into(premiumViewHolder.userAvatarImage, null);
            } else {
                ImageLoader.with(activity)
                        .load(R.drawable.user_avatar_default)
                        .transform(new CircleTransformation())
                        .placeholder(R.drawable.video_list_default_avatar_card)
                        .into(premiumViewHolder.userAvatarImage, null);
            }

            // Display activity type for these app variants only
            if (config.tilesUrl.equals("fitness")
                    || config.tilesUrl.equals("bhByJalrilia")
                    || config.tilesUrl.equals("kettmaps")) {
                // Sports other than the three handled leave this null, and the field is then left
                // unchanged.
                String activityTypeDescription = null;
                switch (item.sport) {
                    case CYCLING:
                        activityTypeDescription = this.appContext.getResources().getString(R.string.activity_type_cycling);
                        break;
                    case RUNNING:
                        activityTypeDescription = this.appContext.getResources().getString(R.string.activity_type_running);
                        break;
                    case ROWING:
                        activityTypeDescription = this.appContext.getResources().getString(R.string.activity_type_rowing);
                        break;
                }

                if (activityTypeDescription != null) {
                    premiumViewHolder.activityTypeField.setText(activityTypeDescription);
                    premiumViewHolder.activityTypeField.setVisibility(View.VISIBLE);
                }
            }

            // Add video information
            premiumViewHolder.userNameField.setText(premium);
            // summary fills the title, and userNameField shows premium, the same value later
            // passed to onShowProfile.
            premiumViewHolder.titleField.setText(item.summary);

            // pageSize is treated as meters here.
            float distanceMeters = item.pageSize;

            String unit = "m";
            // The comparison is strict: 800 gives 800 m and 1000 gives 1000 m. 1500 gives 1.5 km,
            // 2000 gives 2 km because #.# drops a zero decimal, and 12345 rounds to 12 km.
            // Fractions of a meter below 1000 are truncated by the int cast.
            if (distanceMeters > 1000) {
                if (distanceMeters > 10000) {
                    premiumViewHolder.distanceField.setText(String.valueOf(Math.round(distanceMeters / 1000)));
                } else {
                    DecimalFormat df = new DecimalFormat("#.#");
                    premiumViewHolder.distanceField.setText(df.format(distanceMeters / 1000));
                }

                unit = "km";
            } else {
                premiumViewHolder.distanceField.setText(String.valueOf((int) distanceMeters));
            }

            premiumViewHolder.distanceUnitField.setText(unit);
            // difficulty is shown as written, with no unit conversion.
            premiumViewHolder.positiveSlopeField.setText(String.valueOf(item.difficulty));

            int durationSeconds = item.duration;

            // durationSeconds / 60 is already integer division, so floor changes nothing: 125
            // gives 2 min, 59 gives 59 s and 0 gives 0 s.
            if ((int) Math.floor(durationSeconds / 60) > 0) {
                premiumViewHolder.durationMinutesField.setText(String.valueOf((int) Math.floor(durationSeconds / 60)));
                premiumViewHolder.durationUnitField.setText("min");
            } else {
                premiumViewHolder.durationMinutesField.setText(String.valueOf(durationSeconds));
                premiumViewHolder.durationUnitField.setText("s");
            }

            // Each value is truncated before the sum, so 1.7 and 2.6 give 1 + 2 = 3, not 4.
            premiumViewHolder.estimatedKinosField.setText(String.valueOf((int) item.startLat + (int) item.startLng));
            premiumViewHolder.estimatedAvgWattField.setText(String.valueOf((int) item.endLat));

            // Decide if user menu should be visible
            if (VideoListController.this.selectedPosition == position) {
                // Rebinding the selected position reopens its menu and points selectedView at this
                // holder's menu, since the card may now be a different view.
                premiumViewHolder.userMenuView.setVisibility(View.VISIBLE);
                selectedView = premiumViewHolder.userMenuView;
            } else {
                premiumViewHolder.userMenuView.setVisibility(View.GONE);
            }

            // Toggle user menu view when the item is clicked
            premiumViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Find user menu view
                    RelativeLayout userMenuView = (RelativeLayout) v.findViewById(R.id.videoUserMenuView);

                    // v is the tapped card's root, so userMenuView is that card's own menu.
                    boolean showView = true;
                    // Tapping the card whose menu is open closes it and clears the selection.
                    // Tapping another card closes the open menu and opens this one.
                    if (selectedView != null) {
                        // Hide user menu view that is currently displayed
                        selectedView.setVisibility(View.GONE);

                        // View from this position should be hidden
                        if (selectedView == userMenuView) {
                            selectedPosition = -1;
                            showView = false;
                        }

                        selectedView = null;
                    }

                    // Did not hide view, show it
                    if (showView) {
                        userMenuView.setVisibility(View.VISIBLE);
                        selectedView = userMenuView;
                        selectedPosition = position;
                    }
                }
            });

            if (!VideoListController.this.profileButtonsHidden) {
                premiumViewHolder.showProfileButton.setVisibility(View.VISIBLE);
                premiumViewHolder.showProfileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // listener may be null; the tap is then ignored.
                        if (listener != null) {
                            listener.onShowProfile(premium);
                        }
                    }
                });
            } else {
                premiumViewHolder.showProfileButton.setVisibility(View.GONE);
            }

            // Start training hands the whole MediaItem to listener.onClick.
            premiumViewHolder.startTrainingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(item);
                    }
                }
            });

            if (!VideoListController.this.activityButtonEnabled) {
                premiumViewHolder.showActivityButton.setVisibility(View.VISIBLE);
                premiumViewHolder.showActivityButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                    }
                });
            } else {
                premiumViewHolder.showActivityButton.setVisibility(View.GONE);
            }

            /*
             * Premium apps only start
             */
            if (((JalriliaApplication) activity.getApplication()).isPremium()) {
                // Display available buttons for video
                if (item.rank > 0) {
                    // Reached only when the application reports premium and rank is positive. The
                    // segments button is labelled from the user_menu_segments format filled with
                    // the rank, for example 3 for rank 3. With no rank, a true thumbnail flag
                    // shows the other icon instead.
                    premiumViewHolder.segmentImage.setVisibility(View.VISIBLE);
                    premiumViewHolder.videoSegmentsButton.setText(String.format(this.appContext.getResources().getString(R.string.user_menu_segments), String.valueOf(item.rank)));
                    premiumViewHolder.videoSegmentsButton.setVisibility(View.VISIBLE);
                } else if (item.thumbnail) {
                    premiumViewHolder.stravaImage.setVisibility(View.VISIBLE);
                }

                // Attach listener to user menu buttons
                premiumViewHolder.videoSegmentsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Attached on every premium bind, though the button is visible only for a
                        // positive rank; it passes item.title.
                        listener.onShowSegments(item.title);
                    }
                });

                // The thumbnail flag reveals two more menu buttons. One sends item.owner to
                // onShowSegments. The other sends item.position, the item's own field rather than
                // the adapter position, to onVideoExpanded and then closes the open menu.
                if (item.thumbnail) {
                    premiumViewHolder.segmentFullVideoButton.setVisibility(View.VISIBLE);
                    premiumViewHolder.segmentFullVideoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            listener.onShowSegments(item.owner);
                        }
                    });

                    premiumViewHolder.viewOnStravaButton.setVisibility(View.VISIBLE);
                    premiumViewHolder.viewOnStravaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Notify listener
                            listener.onVideoExpanded(item.position);

                            // Hide user view
                            selectedView.setVisibility(View.GONE);
                            selectedView = null;
                        }
                    });
                }

                // Display slope category
                switch (item.rating) {
                    // Set only for premium apps, and the icon order runs opposite to rating: 1
                    // picks the grey_4 icon, 4 the grey_1 icon and 5 the hc icon. Any other value,
                    // including 0, picks the plain slope icon.
                    case 1:
                        premiumViewHolder.slopeCategoryImage.setImageDrawable(this.appContext.getResources().getDrawable(R.drawable.ic_slope_grey_4_36dp));
                        break;
                    case 2:
                        premiumViewHolder.slopeCategoryImage.setImageDrawable(this.appContext.getResources().getDrawable(R.drawable.ic_slope_grey_3_36dp));
                        break;
                    case 3:
                        premiumViewHolder.slopeCategoryImage.setImageDrawable(this.appContext.getResources().getDrawable(R.drawable.ic_slope_grey_2_36dp));
                        break;
                    case 4:
                        premiumViewHolder.slopeCategoryImage.setImageDrawable(this.appContext.getResources().getDrawable(R.drawable.ic_slope_grey_1_36dp));
                        break;
                    case 5:
                        premiumViewHolder.slopeCategoryImage.setImageDrawable(this.appContext.getResources().getDrawable(R.drawable.ic_slope_grey_hc_36dp));
                        break;
                    default:
                        premiumViewHolder.slopeCategoryImage.setImageDrawable(this.appContext.getResources().getDrawable(R.drawable.ic_slope_grey_36dp));
                        break;
                }
            }
            /*
             * Premium apps only end
             */
        }

        @Override
        public final int getItemCount() {
            // Counts the adapter's current list, which setVideos replaces.
            return this.videos.size();
        }
    }
}
