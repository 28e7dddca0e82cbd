/*
 * Shows a paged grid of training-mode video cards loaded from an API, with a header banner above
 * the cards and a loading footer below them. onAttach keeps the host activity as the click
 * listener, and onCreateView binds the empty, error and banner views. onActivityCreated reads the
 * list type argument, resolves its endpoints, wires the grid to the adapter, header, footer and
 * listeners, sets the column count and starts the first VideoListTask. Each task sends the shared
 * offset, appends parsed Records to the shared videos list, moves the offset on and compares the
 * list size with totalCount to decide whether the end is reached. The scroll listener starts the
 * next task when the last row becomes visible, unless endReached or isLoading is set.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrilia.trainingapps.helper.MainActivity;
import com.jalrilia.trainingapps.helper.ui.HeaderFooterGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnVideoListSelectedListener, or onAttach throws a
 * ClassCastException.
 */
public class TrainingModeListFragment extends Fragment {

    private Context context;
    Activity activity;

    // Config
    private AppConfig settings;
    private ApiClient apiClient;

    // URL data
    int offset;
    /**
     * Starts empty; every request copies it ahead of the lang and offset pairs.
     */
    private List<NameValuePair> baseParams;

    // Status
    int totalCount;
    /**
     * Set when the list holds at least totalCount items or a page comes back empty; it stops
     * scroll-triggered loads until retryList clears it.
     */
    boolean endReached;

    // UI
    LinearLayout emptyView;
    TextView emptyFiltersView;
    LinearLayout errorView;
    private Button retryButton;
    private FrameLayout bannerView;
    private TextView bannerSubscribeText;

    // Video list
    LoadingFooter loadingFooter;
    private HeaderBanner headerBanner;
    private HeaderFooterGridView gridView;
    private boolean isScrolling;
    /**
     * True from onPreExecute until the end of onPostExecute, so the scroll listener does not start
     * a second load while one is pending.
     */
    private boolean isLoading;
    private VideoListTask loadTask;
    private VideoGridAdapter adapter;
    /**
     * Backs the adapter: getCount returns its size, and getView and the click listener index into
     * it by position.
     */
    List<Record> videos;

    // Training Mode
    EndpointRegistry.EndpointType listType;
    private String trainingType;
    private UserManager user;
    private SubscriptionManager subscription;

    // API Endpoints
    String[] urls;
    EndpointRegistry urlBuilder;

    //region Constructor

    public TrainingModeListFragment() {
        this.settings = AppConfig.getInstance();
        this.apiClient = ApiClient.getInstance();

        this.offset = 0;
        this.totalCount = 0;
        this.videos = new ArrayList<Record>();
        this.baseParams = new ArrayList<>();
        this.trainingType = "cycling";

        this.user = UserManager.getInstance();
        this.subscription = SubscriptionManager.getInstance();
        this.endReached = false;
    }

    //endregion

    //region UI Components

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment attaches the returned view itself.
        View view = inflater.inflate(AppResources3.LayoutResources.fragment_training_mode_list,
                container, false);

        // Context
        this.context = getActivity();

        // Views
        this.emptyView = (LinearLayout)view.findViewById(
                AppResources3.ViewResources.empty);

        this.emptyFiltersView = (TextView)view.findViewById(
                AppResources3.ViewResources.emptyFilters);

        this.errorView = (LinearLayout)view.findViewById(
                AppResources3.ViewResources.error);

        this.retryButton = (Button)view.findViewById(AppResources3.ViewResources.retry);
        // Retries with whatever listType is current when the button is pressed, so the same kind
        // of list is reset.
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EndpointRegistry.EndpointType listType =
                        TrainingModeListFragment.this.listType;
                TrainingModeListFragment.this.retryList(listType);
            }
        });

        // Banner
        this.bannerView = (FrameLayout)view.findViewById(
                AppResources3.ViewResources.bannerSubscribe
        );

        this.bannerSubscribeText = (TextView)view.findViewById(
                AppResources3.ViewResources.bannerSubscribeText
        );

        // Interface
        return view;
    }

    /**
     * Hides the filter option that onResume also hides, and cancels any pending load so its result
     * is not applied to views that are gone.
     */
    public void onDestroyView() {
        super.onDestroyView();

        // Hide the sort filter option
        if (this.activity instanceof MainActivity) {
            ((MainActivity)(this.activity)).setFilterVisible(false);
        }

        // Cancel any pending task
        if (this.loadTask != null) {
            // cancel(false) lets a running request finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so the list and footer are left alone.
            this.loadTask.cancel(false);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        try {
            // The cast fails for hosts without the interface; the catch rethrows it with a message
            // naming the required interface.
            this.listener = (OnVideoListSelectedListener)activity;

            // Create builder for authenticated URLs
            this.urlBuilder = new EndpointRegistry();

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnVideoListSelectedListener");
        }
    }

    /**
     * Needs urlBuilder from onAttach and bannerView from onCreateView, and the arguments must hold
     * a serializable EndpointType under "TrainingModeListType"; the grid itself is looked up in
     * the activity's view hierarchy.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the current list type
        this.listType = (EndpointRegistry.EndpointType)(getArguments().getSerializable(
                "TrainingModeListType"));

        // Get URLs for the specific list type
        this.urls = this.urlBuilder.getEndpoints(this.listType);

        // Get the grid view and its children
        this.gridView = (HeaderFooterGridView)this.activity.findViewById(
                AppResources3.ViewResources.videoGrid);

        // Set background color
        this.gridView.setBackgroundColor(
                getResources().getColor(AppResources3.ColorResources.primaryColor));

        // Create the grid adapter
        this.adapter = new VideoGridAdapter(this.activity);

        // Show the loading footer
        this.loadingFooter = new LoadingFooter(this.activity, this.gridView);
        // showFooter adds the footer only while it is not already shown; both the footer and the
        // header are added before setAdapter is called below.
        this.loadingFooter.showFooter();

        // Hide the subscription banner
        this.bannerView.setVisibility(View.GONE);

        // Create a banner
        this.headerBanner = new HeaderBanner(this.activity, this.gridView);
        HeaderBanner banner = this.headerBanner;
        // The attached flag keeps the header from being added twice to the same grid.
        if (!banner.attached) {
            ((HeaderFooterGridView)banner.gridView).addHeaderView(banner.headerView);
            banner.attached = true;
        }

        // Attach to the view
        this.gridView.setAdapter(this.adapter);
        // The scroll listener drives paging, and the item click listener forwards the tapped
        // Record to the host.
        this.gridView.setOnScrollListener(this.onScrollListener);
        this.gridView.setOnItemClickListener(this.onItemClickListener);

        // Set the column count
        updateColumnCount();

        // Launch a task to get data
        this.loadTask = new VideoListTask();
        // The first request goes out with offset 0 and an empty videos list.
        this.loadTask.execute();
    }

    public void onResume() {
        super.onResume();

        // Show home as up and hide the sort filter option
        if (this.activity instanceof MainActivity) {
            ((MainActivity)(this.activity)).setHomeAsUp(true);
            ((MainActivity)(this.activity)).setFilterVisible(false);
        }
    }

    /**
     * Clears the flags, the status views and the loaded items, and reloads the endpoints, so
     * paging starts again from offset 0 and totalCount is read again on the next successful
     * response.
     */
    private void retryList(EndpointRegistry.EndpointType listType) {
        // Set header and variables
        this.endReached = false;
        this.emptyView.setVisibility(View.GONE);
        this.emptyFiltersView.setVisibility(View.GONE);
        this.errorView.setVisibility(View.GONE);
        this.listType = listType;

        // Set title
        this.activity.setTitle(getString(AppResources3.StringResources.loading));

        // Get URLs for list type
        this.urls = this.urlBuilder.getEndpoints(listType);

        // Reset lists
        this.offset = 0;
        this.totalCount = 0;
        this.videos.clear();

        // Hide and show the loading footer again
        this.loadingFooter.hideFooter();
        // Hiding and then showing puts the footer back exactly once, whatever its prior state,
        // because each call checks isShown.
        this.loadingFooter.showFooter();
    }

    // Update the number of columns used in the grid view
    private void updateColumnCount() {
        // Default column count
        int longest = 3;
        Resources r = this.activity.getApplicationContext().getResources();
        int minWidth = r.getInteger(AppResources3.IntegerResources.playlist_image_width);
        float dipToPix = r.getDisplayMetrics().density;

        // Get the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        // Get configuration
        int dp = getResources().getConfiguration().screenWidthDp;
        int orientation = getResources().getConfiguration().orientation;

        // The first matching branch wins, so the order matters. For example, 1100dp in landscape
        // skips the 1200 check and the portrait check and gets 4 columns. 800dp in portrait gets
        // 3, 400dp in portrait gets 2, and any width of 360dp or less gets 1. A width over 360dp
        // with an orientation that is neither portrait nor landscape falls through to 4.
        if (dp > 1200 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Extra large landscape
            longest = 5;

        } else if (dp > 720 && orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Large and XLarge portrait
            longest = 3;

        } else if (dp > 1020 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // XLarge landscape
            longest = 4;

        } else if (dp > 720 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Large and XLarge landscape
            longest = 3;

        } else if (dp > 600 && dp <= 720 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Tablets in landscape
            longest = 3;

        } else if (dp > 360 && dp <= 600 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Smartphones in landscape
            longest = 2;

        } else if (dp > 360 && dp <= 720 && orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Small tablets and large smartphones in portrait
            longest = 2;

        } else if (dp <= 360) {
            // Small smartphones
            longest = 1;

        } else {
            // Any other configuration
            longest = 4;
        }

        // Only the screenWidthDp and orientation checks above decide the column count.
        this.gridView.setNumColumns(longest);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the columns from the new width and orientation.
        updateColumnCount();
    }


    /**
     * getItem and getItemId both return the position itself; the cards read their Record from
     * videos directly.
     */
    final class VideoGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public VideoGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public final int getCount() {
            return TrainingModeListFragment.this.videos.size();
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view already carries its ViewHolder as its tag, so only new views are
            // inflated and searched for their children.
            if (view == null) {
                view = this.inflater.inflate(
                        AppResources3.LayoutResources.training_mode_grid_card, null);

                holder = new ViewHolder();
                holder.icon = (ImageView)view.findViewById(
                        AppResources3.ViewResources.ivTrainingModeThumbnail);
                holder.container = (LinearLayout)view.findViewById(
                        AppResources3.ViewResources.llTrainingModeTextBackground);
                holder.label = (TextView)view.findViewById(
                        AppResources3.ViewResources.tvTrainingModeTitle);

                view.setTag(holder);

            } else {
                holder = (ViewHolder)view.getTag();
            }

            // Get the record for this position
            Record video = TrainingModeListFragment.this.videos.get(position);

            // Change opacity based on the Freemium model
            boolean disabled = (!TrainingModeListFragment.this.user.isLoggedIn()
                    || !TrainingModeListFragment.this.subscription.hasEndDate());

            // A card is dimmed only when its Record is not marked free and the user is logged out
            // or has no subscription end date. For example, a logged-out user sees a card whose
            // isFree is 0 with alpha 0.4 on the image and background and 0.8 on the title.
            if (video.selected || !disabled) {
                holder.icon.setAlpha(1.0f);
                holder.container.setAlpha(1.0f);
                holder.label.setAlpha(1.0f);

            } else {
                holder.icon.setAlpha(0.4f);
                holder.container.setAlpha(0.4f);
                holder.label.setAlpha(0.8f);
            }

            // Load image
            ImageLoader.with(getActivity())
                    .load(video.url)
                    .centerCrop()
                    .resize(320,180)
                    .placeholder(AppResources3.DrawableResources.video_list_default_thumbnail_card)
                    .into(holder.icon, null);

            // Set label
            holder.label.setText(video.title);

            // Return the view
            return view;
        }
    }

    /**
     * Builds the header view that onActivityCreated adds to the grid once, using the attached
     * flag.
     */
    final class HeaderBanner {

        View headerView = null;
        GridView gridView = null;
        boolean attached = false;

        public HeaderBanner(Context context, HeaderFooterGridView grid) {
            // Inflate header
            this.headerView = LayoutInflater.from(context).inflate(
                    AppResources3.LayoutResources.training_mode_list_header, null);

            // Define grid
            this.gridView = grid;

            // Define banner image
            int bannerImage = -1;
            // Only the three tilesUrl values checked here choose a drawable; any other value
            // leaves bannerImage at -1, and no image is loaded.
            if (TrainingModeListFragment.this.settings.tilesUrl.equals("kettmaps")) {
                // Set app specific images
                bannerImage = AppResources3.DrawableResources.kettler_button_interval_768x255;

            } else if (TrainingModeListFragment.this.settings.tilesUrl.equals("btwinTraining")
                    || TrainingModeListFragment.this.settings.tilesUrl.equals("trainer")) {
                // Set app specific images
                bannerImage = AppResources3.DrawableResources.btwin_button_interval_768x255;
            }

            // Load the banner
            ImageView bg = (ImageView)this.headerView.findViewById(
                    AppResources3.ViewResources.banner);
            // Loads an image only when the layout has the banner view and a drawable was chosen.
            if (bg != null && bannerImage >= 0) {
                ImageLoader.with(TrainingModeListFragment.this.context)
                        .load(bannerImage)
                        .placeholder(AppResources3.DrawableResources.playlist_banner_noimage_bw_1024)
                        .into(bg, null);
            }
        }
    }

    /**
     * isShown keeps showFooter and hideFooter idempotent, so repeated calls never add or remove
     * the footer view twice.
     */
    final class LoadingFooter {

        private View loadingView = null;
        private GridView gridView = null;
        private boolean isShown = false;

        public LoadingFooter(Context context, HeaderFooterGridView grid) {
            // Inflate the loading view
            this.loadingView = LayoutInflater.from(context).inflate(
                    AppResources3.LayoutResources.video_list_loading, null);

            // Keep the grid
            this.gridView = grid;
        }

        public final void showFooter() {
            if (!this.isShown) {
                ((HeaderFooterGridView)this.gridView).addFooterView(this.loadingView);
                this.isShown = true;
            }
        }

        public final void hideFooter() {
            if (this.loadingView != null && this.isShown) {
                ((HeaderFooterGridView)this.gridView).removeFooterView(this.loadingView);
                this.isShown = false;
            }
        }
    }

    //endregion

    //region Data handling events

    /** Grid item click listener
     *
     * Fragments opening new fragments are handled by the parent activity
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        // The position is used directly as the index into videos.
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Get the record for this position
            Record video = TrainingModeListFragment.this.videos.get(position);
            // listener is the host activity, set in onAttach.
            listener.onVideoSelected(video);
        }
    };

    /** List scroll listener
     * Handles list load more and onScroll listeners
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        // Fires when the visible rows reach the last item. For example, with firstVisibleItem 8,
        // visibleItemCount 5 and totalItemCount 13, the sum is 13 >= 13, so a load starts if the
        // end is not reached and no load is running.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // Check if we have scrolled to the end
            if (totalItemCount != 0
                    && (firstVisibleItem + visibleItemCount >= totalItemCount)
                    && !TrainingModeListFragment.this.endReached
                    && !TrainingModeListFragment.this.isLoading) {

                // End reached, load more
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // Cancel the previous task
                    loadTask.cancel(true);
                }
                // Any unfinished earlier task is cancelled with interruption first, so only this
                // new task appends its results.
                loadTask = new VideoListTask();
                loadTask.execute();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Idle clears isScrolling, and fling or touch scrolling sets it.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    TrainingModeListFragment.this.isScrolling = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    TrainingModeListFragment.this.isScrolling = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    TrainingModeListFragment.this.isScrolling = true;
                    break;
            }
        }
    };

    //endregion

    //region Callbacks

    public interface OnVideoListSelectedListener {
        /**
         * Implemented by the host activity to open the chosen Record.
         */
        public void onVideoSelected(Record record);
    }

    /**
     * Assigned in onAttach from the host activity.
     */
    OnVideoListSelectedListener listener;

    //endregion

    //region Asynchronous task
    final class VideoListTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Runs on the UI thread before the request, so the scroll guard sees the load at once.
         */
        @Override
        protected void onPreExecute() {
            TrainingModeListFragment.this.isLoading = true;
        }

        /**
         * Runs off the UI thread and returns the response of urls[0], cast to JSONArray, for
         * onPostExecute.
         */
        @Override
        protected Object doInBackground(Object... args) {
            // Add parameters
            List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
            // Every request sends the base parameters plus a lang value taken from a string
            // resource, and the offset of the page it asks for.
            nvp.addAll(TrainingModeListFragment.this.baseParams);
            nvp.add(new BasicNameValuePair("lang", TrainingModeListFragment.this.context.getResources().getString(
                    AppResources3.StringResources.swarm_lang)));
            nvp.add(new BasicNameValuePair("offset", String.valueOf(TrainingModeListFragment.this.offset)));

            // Add authorization headers
            HashMap<String, String> headers = null;
            // When the user is logged out, headers stays null and the request carries no
            // Authorization header.
            UserManager user = UserManager.getInstance();
            if (user.isLoggedIn()) {
                headers = new HashMap<String, String>();
                headers.put("Authorization", "User " + user.accessToken);
            }

            // Retrieve the list of videos
            JSONArray data = (JSONArray)apiClient.request(TrainingModeListFragment.this.urls[0], nvp, headers);

            // A null result goes to the toast branch of onPostExecute.
            return data;
        }

        @Override
        protected void onPostExecute(Object result) {
            // On success, the offset grows by 12 whether or not items came back, so requests go
            // out with offset 0, 12, 24 and so on. On a null result, the offset, endReached and
            // the footer stay as they are, so a later scroll can ask for the same page again.
            JSONArray data = (JSONArray)result;

            if (data != null) {
                // Get total items
                if (TrainingModeListFragment.this.totalCount == 0) {
                    // Read only while totalCount is still 0, that is, on the first successful
                    // response after a start or retry; the title also changes from the loading
                    // text then.
                    TrainingModeListFragment.this.totalCount = TrainingModeListFragment.this.apiClient.totalRows;
                    // Set title
                    TrainingModeListFragment.this.activity.setTitle(getString(
                            AppResources3.StringResources.mode_interval_training));
                }

                if (data.length() > 0) {
                    // For each video load details and add to list
                    try {
                        JSONObject json;
                        // Missing or null fields keep their defaults: id -1 and empty strings for
                        // the text fields.
                        for (int i = 0; i < data.length(); i++) {
                            // Get single item
                            json = data.getJSONObject(i);

                            // Local variables
                            int id = -1;
                            String title = "";
                            String subtitle = "";
                            String url = "";
                            String selected = "";

                            // Get fields
                            if (!json.isNull("id")) {
                                id = json.getInt("id");
                            }
                            if (!json.isNull("name")) {
                                title = json.getString("name");
                            }
                            if (!json.isNull("slug")) {
                                subtitle = json.getString("slug");
                            }
                            if (!json.isNull("image")) {
                                url = json.getString("image");
                            }
                            if (!json.isNull("isFree")) {
                                selected = json.getString("isFree");
                            }

                            // Add to list
                            Record.Builder builder =  new Record.Builder();
                            builder.json = json;
                            builder.context = TrainingModeListFragment.this.activity;
                            builder.id = id;
                            builder.title = title;
                            builder.subtitle = subtitle;
                            builder.url = url;
                            // isFree "1" gives selected true, and "0" gives false.
                            builder.selected = Integer.valueOf(selected) == 1? true : false;

                            // Create the record
                            Record record =  new Record(builder);

                            // Add to list
                            TrainingModeListFragment.this.videos.add(record);
                        }

                    } catch (JSONException e) {
                        // A JSONException stops parsing the rest of this page, but the Records
                        // already added stay in the list.
                        e.printStackTrace();
                    }

                    // Check the collection size is final
                    if (TrainingModeListFragment.this.videos.size()
                            >= TrainingModeListFragment.this.totalCount) {

                        // Hide footer
                        TrainingModeListFragment.this.endReached = true;
                        // For example, with totalCount 30 and three pages of 12, 12 and 6 items,
                        // the list reaches 30 after the third page, so paging stops and the footer
                        // is removed.
                        TrainingModeListFragment.this.loadingFooter.hideFooter();
                    }

                } else {
                    // Hide footer and show no data message
                    TrainingModeListFragment.this.endReached = true;
                    // An empty page ends paging and shows the empty view, even if earlier pages
                    // already added items.
                    TrainingModeListFragment.this.loadingFooter.hideFooter();
                    TrainingModeListFragment.this.emptyView.setVisibility(View.VISIBLE);
                }

                // Update
                TrainingModeListFragment.this.adapter.notifyDataSetChanged();

                // Update offset
                TrainingModeListFragment.this.offset += 12;

            } else {
                // Show message
                Toast.makeText(
                        TrainingModeListFragment.this.activity,
                        getString(AppResources3.StringResources.unable_load_video_list),
                        Toast.LENGTH_LONG).show();
            }

            // Cleared in both branches, so the next scroll to the end can start another load.
            TrainingModeListFragment.this.isLoading = false;
        }
    }

    //endregion

}
