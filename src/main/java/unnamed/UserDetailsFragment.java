/*
 * Shows one user's profile: name, avatar, training duration and distance, plus that user's latest
 * uploads and public playlists. onAttach takes the host activity as the playlist and video
 * listener, and onCreateView binds the views and creates the two list controllers.
 * onActivityCreated picks the username, from the arguments or the logged-in user, and starts a
 * UserInfoTask. Its onUserInfo callback fills the profile fields and then starts the
 * activity-list, uploads and playlists requests. Each list callback hides its progress view and
 * either fills its controller or shows its empty view, and card taps are forwarded to the host
 * activity.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrilia.trainingapps.helper.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Passes itself to UserInfoTask and ActivityListTask, which report back through onUserInfo and
 * onActivitiesLoaded.
 */
public class UserDetailsFragment extends Fragment
        implements ActivityListListener, UserInfoListener {

    private Activity activity;

    // Config
    private AppConfig settings = AppConfig.getInstance();

    private String username;
    /**
     * Set in onUserInfo; both list callbacks read its userName for their titles.
     */
    private UserInfo user;

    // User profile data
    private ProgressBar progressBar;
    private ImageView avatarImage;
    private TextView nameField;
    private TextView typeField;
    private TextView durationField;
    private TextView distanceField;

    // User uploads list
    private TextView uploadsTitleField;
    private LinearLayout uploadsProgressView;
    private LinearLayout uploadsEmptyView;
    private RecyclerView uploadsList;
    private VideoListController uploadsAdapter;

    // User playlists list
    private TextView playlistsTitleField;
    private LinearLayout playlistsProgressView;
    private LinearLayout playlistsEmptyView;
    private RecyclerView playlistsList;
    private PlaylistListController playlistsAdapter;

    //region UI methods

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(AppResources3.LayoutResources.fragment_user_details,
                container, false);

        this.progressBar = (ProgressBar)view.findViewById(
                AppResources3.ViewResources.userAvatarProgress);
        this.avatarImage = (ImageView)view.findViewById(
                AppResources3.ViewResources.userAvatarImage);
        this.nameField = (TextView)view.findViewById(
                AppResources3.ViewResources.userNameField);
        this.typeField = (TextView)view.findViewById(
                AppResources3.ViewResources.userTypeField);
        this.durationField = (TextView)view.findViewById(
                AppResources3.ViewResources.userTrainingDurationField);
        this.distanceField = (TextView)view.findViewById(
                AppResources3.ViewResources.userTrainingDistanceField);

        // User videos
        this.uploadsTitleField = (TextView)view.findViewById(
                AppResources3.ViewResources.userLatestUploadsTitleField);
        this.uploadsProgressView = (LinearLayout)view.findViewById(
                AppResources3.ViewResources.userLatestUploadsProgressView);
        this.uploadsEmptyView = (LinearLayout)view.findViewById(
                AppResources3.ViewResources.userLatestUploadsEmptyView);
        this.uploadsList = (RecyclerView)view.findViewById(
                AppResources3.ViewResources.userLatestUploadsList);

        // User playlists
        this.playlistsTitleField = (TextView)view.findViewById(
                AppResources3.ViewResources.userPublicPlaylistsTitleField);
        this.playlistsProgressView = (LinearLayout)view.findViewById(
                AppResources3.ViewResources.userPublicPlaylistsProgressView);
        this.playlistsEmptyView = (LinearLayout)view.findViewById(
                AppResources3.ViewResources.userPublicPlaylistsEmptyView);
        this.playlistsList = (RecyclerView)view.findViewById(
                AppResources3.ViewResources.userPublicPlaylistsList);

        // Video list
        this.uploadsAdapter = new VideoListController(getActivity(), this.uploadsList,
                this.videoCardListener);
        // Set on the uploads controller only; the playlists controller keeps its default.
        this.uploadsAdapter.profileButtonsHidden = true;

        // Playlist list
        this.playlistsAdapter = new PlaylistListController(getActivity(), this.playlistsList,
                this.playlistCardListener);

        // Interface
        return view;

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;

        // Both casts share one catch, so a host lacking either interface gets the same rethrown
        // ClassCastException.
        try {
            this.playlistListener = (PlaylistsFragment.OnPlaylistSelectedListener)this.activity;
            this.videoListener = (VideoListFragment.OnVideoListSelectedListener)this.activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(this.activity.toString()
                    + " must implement OnVideoPlaylistsSelectedListener");
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Check if the arguments provide a valid user name,
        String extraUsername = getArguments().getString("extra_username");

        // Or load the current user information
        UserManager user = UserManager.getInstance();
        // The argument is used when present and different from the logged-in user's name.
        // Otherwise a logged-in user sees their own name with the type field hidden. With no
        // argument and nobody logged in, username stays null, and the name field and UserInfoTask
        // get null.
        if (extraUsername != null
                && (extraUsername == null || !extraUsername.equals(user.userName))) {

            // Use the extra parameter
            this.username = extraUsername;

        } else if (user.isLoggedIn()) {
            this.username = user.userName;
            this.typeField.setVisibility(View.GONE);
        }
        this.nameField.setText(this.username);

        // Retrieve and load the user information
        UserInfoTask userTask = new UserInfoTask(this, username);
        // Everything after this waits for onUserInfo.
        userTask.execute();

    }

    //endregion

    //region Callback

    @Override
    public final void onUserInfo(UserInfo info) {

        // Store the user info retrieved
        this.user = info;

        // Update the UI with the info
        this.progressBar.setVisibility(View.GONE);
        // Swaps the progress spinner for the avatar once the info has arrived.
        this.avatarImage.setVisibility(View.VISIBLE);

        String url = null;
        // Only the "big" avatar URL is used; without it the default avatar drawable is loaded,
        // cropped to a circle in the same way.
        if (info.avatarUrls.containsKey("big")) {
            url = info.avatarUrls.get("big");
        }

        if (url != null) {
            // Load the user avatar
            ImageLoader.with(this.activity)
                    .load(url)
                    .transform(new CircleTransformation())      // Crop to a circle
                    .placeholder(AppResources3.DrawableResources.video_list_default_avatar_card)
                    .into(this.avatarImage, null);

        } else {
            ImageLoader.with(this.activity)
                    .load(AppResources3.DrawableResources.user_avatar_default)
                    .transform(new CircleTransformation())      // Crop to a circle
                    .placeholder(AppResources3.DrawableResources.video_list_default_avatar_card)
                    .into(this.avatarImage, null);
        }

        // The training duration is formatted with ":" as the separator.
        this.durationField.setText(AppUtils.formatDuration(
                info.trainingDuration, ":"));

        String distance = null;
        int dist = info.trainingDistance;
        // Integer division truncates kilometres: 999 shows "999m", and 2500 shows "2km".
        distance = dist < 1000? String.valueOf(dist) + "m" : String.valueOf(dist / 1000) + "km";
        this.distanceField.setText(distance);

        // Retrieve the activity list from the API
        ActivityListTask activityTask = new ActivityListTask(this,
                this.user.userId);
        // The activity list is requested by userId, not by name.
        activityTask.execute();

        // Load the user uploads
        List<NameValuePair> uploadsParams =
                new ArrayList<NameValuePair>();
        // Asks for the first 20 uploads of this userName.
        uploadsParams.add(new BasicNameValuePair("start", "0"));
        uploadsParams.add(new BasicNameValuePair("limit", "20"));
        uploadsParams.add(new BasicNameValuePair(
                "userName", this.user.userName));

        VideoListLoader uploads = new VideoListLoader(getActivity(),
                "video/list", "user",
                this.uploadsCallback, uploadsParams);
        uploads.execute();

        // Stop if the activity is gone
        Activity activity = getActivity();
        // The uploads request is already running and its callback checks attachment itself; this
        // check only skips starting the playlists request.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Load the user's public playlists
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("offset", "0"));
        params.add(new BasicNameValuePair("limit", "20"));
        params.add(new BasicNameValuePair("userAccessToken",
                this.user.accessToken));
        params.add(new BasicNameValuePair("forcePublic", "1"));
        params.add(new BasicNameValuePair("order", "name"));

        // Add the type based on the app endpoint
        String types = "cycling";
        // tilesUrl "trainer" keeps only "cycling", and every other value asks for
        // "cycling|rowing|running".
        if (this.settings.tilesUrl.equals("trainer")) {
            types = "cycling";
        } else {
            types += "|rowing|running";
        }
        // Only show the playlists with the corresponding type
        params.add(new BasicNameValuePair("types", types));

        // The results go to playlistsCallback.
        VideoListTask playlists = new VideoListTask(
                getActivity(), "playlist/list",
                this.playlistsCallback, params);
        playlists.execute();
    }

    @Override
    public final void onActivitiesLoaded(List<Item> activities) {
        new StringBuilder().append("Has ").append(activities.size()).append(" activities");
    }

    //endregion

    //region Videos list

    private OnVideoActionListener emptyVideoActionListener = new OnVideoActionListener() {
        @Override
        public final void onClick(MediaItem video) { }

        @Override
        public final void onShowProfile(String username) { }

        @Override
        public final void onShowSegments(String href) {
            // Do nothing
        }

        @Override
        public final void onVideoExpanded(int position) { }
    };

    /**
     * Forwards card actions: a tap starts training through the host listener, and the segment and
     * expand actions call MainActivity directly.
     */
    private OnVideoActionListener videoCardListener = new OnVideoActionListener() {
        @Override
        public final void onClick(MediaItem video) {
            if (UserDetailsFragment.this.videoListener != null) {
                UserDetailsFragment.this.videoListener.onStartTraining(video);
            }
        }

        @Override
        public final void onShowProfile(String username) { }

        @Override
        public final void onShowSegments(String href) {
            // The host must be a MainActivity here, or the cast throws ClassCastException.
            MainActivity activity = (MainActivity)UserDetailsFragment.this.activity;
            activity.onShowProfile(href);
        }

        @Override
        public final void onVideoExpanded(int index) {
            MainActivity activity = (MainActivity)UserDetailsFragment.this.activity;
            activity.onStravaSegmentSelected(index);
        }
    };

    private VideoListFragment.OnVideoListSelectedListener videoListener;

    private VideoListListener uploadsCallback = new VideoListListener() {
        @Override
        public final void onVideosLoaded(List<MediaItem> result) {
            // The result can arrive after the fragment is detached, and getResources would then
            // fail, so it is dropped.
            if (getActivity() == null || !isAdded()) {
                return;
            }

            // Set label
            UserDetailsFragment.this.uploadsTitleField.setText(
                    String.format(getResources().
                                    getString(AppResources3.StringResources.user_latest_uploads),
                            UserDetailsFragment.this.user.userName));
            // The progress view is hidden in both the empty and non-empty cases.
            UserDetailsFragment.this.uploadsProgressView.setVisibility(View.GONE);

            // Set the empty view if required
            if (result.size() == 0) {
                UserDetailsFragment.this.uploadsList.setVisibility(View.GONE);
                UserDetailsFragment.this.uploadsEmptyView.setVisibility(View.VISIBLE);

            } else {
                // Hide the empty view
                UserDetailsFragment.this.uploadsEmptyView.setVisibility(View.GONE);

                // Show and update the list
                UserDetailsFragment.this.uploadsAdapter.show();
                // The controller is shown before it receives the list.
                UserDetailsFragment.this.uploadsAdapter.setVideos(result);
            }
        }

        // The total count is ignored; the list shows what the first request returned.
        @Override
        public final void onCountLoaded(int total) {
            // No need to update
        }

    };

    //endregion

    //region Playlists list

    private PlaylistClickListener playlistCardListener = new PlaylistClickListener() {
        // Does nothing if the host listener was not set.
        public final void onClick(ApiResult playlist) {
            if (UserDetailsFragment.this.playlistListener != null) {
                UserDetailsFragment.this.playlistListener.onPlaylistSelected(playlist);
            }
        }
    };

    private PlaylistsFragment.OnPlaylistSelectedListener playlistListener;

    private VideoListCallback playlistsCallback = new VideoListCallback() {

        @Override
        public final void onVideosLoaded(List<ApiResult> playlists) {
            // Drops results that arrive after the fragment is detached, for the same reason as the
            // uploads callback.
            if (getActivity() == null || !isAdded()) {
                return;
            }

            // Set label
            UserDetailsFragment.this.playlistsTitleField.setText(
                    String.format(getResources().
                                    getString(AppResources3.StringResources.user_playlists_by),
                            UserDetailsFragment.this.user.userName));
            UserDetailsFragment.this.playlistsProgressView.setVisibility(View.GONE);

            // Set the empty view if required
            if (playlists.size() == 0) {
                UserDetailsFragment.this.playlistsList.setVisibility(View.GONE);
                UserDetailsFragment.this.playlistsEmptyView.setVisibility(View.VISIBLE);

            } else {
                // Hide the empty view
                UserDetailsFragment.this.playlistsEmptyView.setVisibility(View.GONE);

                // Show and update the list
                UserDetailsFragment.this.playlistsAdapter.show();
                // Shown and filled in the same order as the uploads list.
                UserDetailsFragment.this.playlistsAdapter.setPlaylists(playlists);
            }
        }

        @Override
        public final void onTotalCount(int total) {
            // No need to update
        }

    };

    //endregion

}
