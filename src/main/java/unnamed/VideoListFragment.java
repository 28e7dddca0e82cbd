/*
 * Shows a paged grid of video cards, fetched twelve at a time by a background task from the
 * endpoint that VideoListProvider gives for the current list type. onAttach binds the host
 * activity, onCreateView captures the empty, error and banner views, and onActivityCreated builds
 * the grid, its header and footer helpers and the adapter, then starts the first load; so onAttach
 * must run before onActivityCreated. After that, the scroll listener fetches each further page,
 * and reload resets the paging state. The adapter, the load task and the listeners share the
 * videos list, the paging fields (offset, loading, endReached, totalCount) and the open card menu
 * (selectedMenuView, selectedPosition).
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.jalrilia.api.helper.JalriliaApplication;
import com.jalrilia.api.helper.ui.CustomGauge;
import com.jalrilia.trainingapps.helper.CustomDrawerLayout;
import com.jalrilia.trainingapps.helper.MainActivity;
import com.jalrilia.trainingapps.helper.ui.HeaderFooterGridView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.VideoListProvider.ListType;

public class VideoListFragment extends Fragment
{
	private final static String TAG = VideoListFragment.class.getSimpleName();
	private FrameLayout bannerLayout;
	private TextView bannerText;
	/**
	 * Card menu that is open right now, or null. The item click listener sets and hides it, and
	 * getView sets it again when it rebinds the selected position.
	 */
	private View selectedMenuView;
	/**
	 * Null until the first successful response builds it from the list label and the total count;
	 * onResume sets it on the activity again.
	 */
	private String title;

	public interface OnVideoListSelectedListener
	{
		void onStartTraining(MediaItem item);
		void onShowSegments(MediaItem item);
		void onShowProfile(String videoId);
	}

	public interface OnVideoListCallbacks
	{
		void onUserProfileRequested(String userName);
		void onStravaSegmentSelected(int stravaId);
	}

	/**
	 * Both callback fields hold the host activity itself, cast in onAttach.
	 */
	OnVideoListSelectedListener listener;
	OnVideoListCallbacks callbacks;
	public ShowcaseView showcaseView;
	Activity activity = null;

	private ApiClient api = ApiClient.getInstance();
	
	/**
	 * Rows behind the adapter. onPostExecute adds each parsed page to the end, and reload empties
	 * it.
	 */
	List<MediaItem> videos = new ArrayList<MediaItem>();
	/**
	 * Index of the first item of the next page, sent as "offset" or "start". It grows by 12 after
	 * every non-null response, including an empty or partly parsed one.
	 */
	private int offset = 0;
	/**
	 * True from onPreExecute until onPostExecute, so the scroll listener never starts a second
	 * load while one is running.
	 */
	private boolean loading = false;
	/**
	 * Set once all rows are in or a page comes back empty. It stops further scroll loads until
	 * reload clears it.
	 */
	private boolean endReached = false;
	/**
	 * Zero means the total is not known yet. The first successful response fills it from
	 * api.totalRows and sets the title at the same point.
	 */
	private int totalCount = 0;
	
	private LinearLayout emptyView = null;
	private TextView emptyFiltersView = null;
	private LinearLayout errorView = null;
	private Button retryButton = null;
	
	private VideoListProvider helper = null;
	/**
	 * Config from helper.getListConfig: index 0 is the request endpoint, index 1 the "type"
	 * parameter value, and index 2 the label used in the title.
	 */
	private String[] urls = null;
	private ListType listType = null;
	private String playlistId = null;
	private String playlistName = null;
	private ApiResult playlist = null;
	private VideoListLoadTask loadTask = null;
	
	private boolean scrolling = false;
	
	private AppConfig settings = AppConfig.getInstance();

	/**
	 * Extra request parameters. Each load adds them after all the parameters it builds itself.
	 */
	public List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * Sport value sent when the host activity reports no equipment filters.
	 */
	private String sport = "cycling";
	private Boolean playlistMode = false;
	private Boolean mapMode = false;

	private CustomDrawerLayout drawerLayout = null;
	private LinearLayout rightDrawer = null;

	public FilterPanel filters = null;

	private HeaderFooterGridView gridView = null;
	private PlaylistHeader playlistHeader = null;
	private FilterCountHeader filterCountHeader = null;
	private VideoAdapter adapter = null;
	private LoadingFooter loadingFooter = null;
	private Context context;

	/**
	 * Adapter position whose card menu is open, or -1 for none. getView reads it so that a
	 * recycled cell shows the menu only at that position.
	 */
	private int selectedPosition = -1;

	/**
	 * Inflates the layout and keeps the views that reload and refreshBanner use later. The grid
	 * itself is looked up on the activity in onActivityCreated.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_video_list, container, false);
		context = this.getActivity();
		// Load interface elements
		drawerLayout = (CustomDrawerLayout) rootView.findViewById(R.id.filters_layout);
		rightDrawer = (LinearLayout) rootView.findViewById(R.id.right_drawer);
		emptyView = (LinearLayout) rootView.findViewById(R.id.empty);
		emptyFiltersView = (TextView) rootView.findViewById(R.id.emptyFilters);
		errorView = (LinearLayout) rootView.findViewById(R.id.error);
		retryButton = (Button) rootView.findViewById(R.id.retry);
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // reload only resets state and starts no task itself. The next page is fetched
                // when the scroll listener next sees the end of the grid.
                VideoListFragment.this.reload(listType);
            }
        });
		bannerLayout = (FrameLayout) rootView.findViewById(R.id.bannerSubscribe);
		bannerText = (TextView) rootView.findViewById(R.id.bannerSubscribeText);
		return rootView;
	}
	
	/**
	 * Hides the filter button the list showed, and cancels any running load. With cancel(false)
	 * the background call may still finish, but AsyncTask then skips onPostExecute, so no views
	 * are touched after they are gone.
	 */
	public void onDestroyView()
	{
		super.onDestroyView();

		// Disable the filter button
		if (activity instanceof MainActivity)
		{
			((MainActivity) activity).setFilterVisible(false);
		}

		if(loadTask != null)
		{
			loadTask.cancel(false);
		}
	}

	/**
	 * The host must implement both callback interfaces and be a MainActivity. Any failed cast
	 * comes back as the ClassCastException below.
	 */
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
		try
		{
			listener = (OnVideoListSelectedListener) this.activity;
			callbacks = (OnVideoListCallbacks) this.activity;
			helper = new VideoListProvider(this.activity);
			// The playlist is read once, at attach time. Both the playlist header and the banner
			// use this snapshot.
			playlist = (((MainActivity)this.activity).currentPlaylist);
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnVideoListSelectedListener");
		}
	}
	
	/**
	 * Reads the list type and playlist arguments, builds the filter panel, header and footer
	 * helpers on the activity's grid, sets the column count and starts the first page load
	 * directly. The "VideoListType" argument must be present, since listType is dereferenced at
	 * once.
	 */
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Load arguments
		Bundle extras = getArguments();
		listType = (ListType) extras.getSerializable("VideoListType");
		playlistId = (String) extras.getSerializable("PlaylistListId");
		playlistName = (String) extras.getSerializable("PlaylistListName");

		// Create a new FilterPanel
		filters = new FilterPanel(this.drawerLayout, this.rightDrawer, activity, "filtersVideoFragment");
        filters.drawerView.setBackgroundColor(settings.minZoom);

		// PLAYLIST and MAP set the mode flags that later choose request parameters, headers and
		// home-as-up.
		if (listType.equals(VideoListProvider.ListType.PLAYLIST)) {
			playlistMode = true;
		}
		if (listType.equals(VideoListProvider.ListType.MAP)) {
			mapMode = true;
		}
		urls = helper.getListConfig(listType);
		
		// The grid is found through the activity, not through the root view this fragment
		// inflated.
		gridView = (HeaderFooterGridView) activity.findViewById(R.id.videoGrid);
		gridView.setBackgroundColor(getResources().getColor(R.color.primaryColor));

		adapter = new VideoAdapter(activity);
		loadingFooter = new LoadingFooter(activity, gridView);
		// The footer is shown from the start because the first page is already on its way.
		loadingFooter.showLoading();
		if (playlistMode) {
			playlistHeader = new PlaylistHeader(activity, gridView);
			playlistHeader.showHeader();
		}
		// The filter count header is created after the filters exist, because its first count
		// comes from them.
		filterCountHeader = new FilterCountHeader(activity, gridView);
		filterCountHeader.updateFilterCount(filters.getFilterCount());
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(scrollListener);
		gridView.setOnItemClickListener(itemClickListener);
		
		updateColumnCount();
		
		// Start task of loading videos
		loadTask = new VideoListLoadTask();
		// The first page loads here. Every later page is started by the scroll listener.
		loadTask.execute();

	}

	/**
	 * Restores the title, sets home-as-up for playlist and map lists, and sets up the filter
	 * button and drawer. The filter drawer opens by itself the first time, tracked by the
	 * "filtersFirstTime" preference key. Sorting shows only for the all-videos list, and the
	 * banner is refreshed.
	 */
	public void onResume()
	{
		super.onResume();
		
		// Set title
		if (title != null)
		{
			activity.setTitle(title);
		}

		// Update home as up
		if (activity instanceof MainActivity)
		{
			if (playlistMode || mapMode) {
				((MainActivity) activity).setHomeAsUp(true);
			} else {
				((MainActivity) activity).setHomeAsUp(false);
			}
		}

		// Enable the filter button
		((MainActivity) activity).setFilterVisible(true);

		// Disable drawer on playlist mode
		if (playlistMode) {
			// In playlist mode the drawer is locked closed and the filter button, just shown, is
			// hidden again.
			this.filters.drawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.filters.drawerView);
			((MainActivity) activity).setFilterVisible(false);
		}

		// Open filters drawer if it is the first time
		if (activity instanceof MainActivity && !playlistMode) {
			SharedPreferences prefs = ((MainActivity) activity).prefs;
			String propertyName = "filtersFirstTime";
			// The key is written only after the drawer opens, so the drawer opens on one resume
			// only.
			if (!prefs.contains(propertyName)) {
				this.filters.toggleFilterDrawer();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(propertyName, true);
				editor.commit();
			}
		}

		// Enable menu option sort by most populars only for 'all' tab
		this.filters.setSortVisible(false);
		if (this.listType == VideoListProvider.ListType.ALL_VIDEOS) {
			this.filters.setSortVisible(true);
		}

		// Show banner
		this.refreshBanner();
	}

	/**
	 * Posts to the UI thread, which lets callers use it from any thread. It hides the banner or
	 * fills it with two clickable link spans.
	 */
	public void refreshBanner()
	{
		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				UserManager userManager = UserManager.getInstance();

				SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

				if (activity != null && !activity.isFinishing() && bannerLayout != null && bannerText != null) {
					// && binds tighter than ||, so the banner hides when (playlist exists and is
					// "free") or (user is logged in and the subscription has an end date).
					if (playlist != null && playlist.source.equals("free") || userManager.isLoggedIn() && subscriptionManager.hasEndDate()) {
						bannerLayout.setVisibility(View.GONE);
					} else {
						bannerLayout.setVisibility(View.VISIBLE);

						// build spannable banner text
						String stringText = getString(R.string.playlist_banner_subscribe);
						// The string must hold two bracketed parts. Offsets are taken in the
						// bracketed text, then shifted for the brackets removed before each point.
						// For "Go [Sub] now [Info]": subscribeStart 3, subscribeEnd 7-1=6,
						// infoStart 13-2=11, infoEnd 18-3=15. These match "Sub" (3..6) and "Info"
						// (11..15) in "Go Sub now Info".
						int subscribeStart = stringText.indexOf("[");
						int subscribeEnd = stringText.indexOf("]", subscribeStart) - 1;
						int infoStart = stringText.indexOf("[", subscribeEnd) - 2;
						int infoEnd = stringText.indexOf("]", infoStart) - 3;
						stringText = stringText.replace("[", "").replace("]", "");
						// This local shadows the bannerText field, which is why the field is
						// reached through VideoListFragment.this below.
						SpannableString bannerText = new SpannableString(stringText);
						bannerText.setSpan(new SubscribeSpan(VideoListFragment.this), subscribeStart, subscribeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						bannerText.setSpan(new InfoSpan(VideoListFragment.this), infoStart, infoEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						VideoListFragment.this.bannerText.setText(bannerText);
						// LinkMovementMethod is what sends taps to the ClickableSpan onClick
						// methods.
						VideoListFragment.this.bannerText.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			}
		});
	}

	/**
	 * Resets paging for the given list type. It cancels the running load so a stale page is not
	 * appended, and clears loading so the scroll listener may start a new one. Zeroing totalCount
	 * makes the next response set the title again.
	 */
	public void reload(ListType listType)
	{
		this.endReached = false;
		this.emptyView.setVisibility(View.GONE);
		this.emptyFiltersView.setVisibility(View.GONE);
		this.errorView.setVisibility(View.GONE);
		this.listType = listType;
		this.activity.setTitle(getString(R.string.loading));
		if (loadTask != null) {
			loadTask.cancel(false);
		}
		loading = false;
		urls = helper.getListConfig(listType);
		offset = 0;
		totalCount = 0;
		filterCountHeader.updateFilterCount(filters.getFilterCount());
		videos.clear();
		// Hiding and then showing removes and re-adds the footer, so it ends up shown whatever its
		// state was.
		loadingFooter.hideLoading();
		loadingFooter.showLoading();
	}
	
	/**
	 * Reload, but only if currently added to the activity
	 */
	public void reloadIfAdded()
	{
		if (this.isAdded()) {
			this.reload(listType);
		}
	}

    public void onFilterDrawerClick(View v) {
        this.filters.onFilterDrawerClick(v);
    }

	// Toggles the context menu of the clicked video
	private OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		// Clicking the card whose menu is open closes it and clears the selection. Clicking
		// another card closes the old menu and opens this one. With nothing open, it just opens
		// this one.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			final RelativeLayout userMenuViewClicked = (RelativeLayout)view.findViewById(R.id.videoUserMenuView);
			boolean show = true;
			if (selectedMenuView != null) {
				selectedMenuView.setVisibility(View.GONE);
				if (selectedMenuView == userMenuViewClicked) {
					selectedPosition = -1;
					show = false;
				}
				selectedMenuView = null;
			}
			if (show) {
				userMenuViewClicked.setVisibility(View.VISIBLE);
				selectedMenuView = userMenuViewClicked;
				selectedPosition = position;
			}
		}
	};

	// Loads the next page when the end of the grid is reached
	private OnScrollListener scrollListener = new OnScrollListener()
	{
		// Loads more once the last visible index reaches the item count. For example, first 20 +
		// visible 8 >= total 28. A count of 0 never triggers a load.
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// For each scroll movement, checks if it is necessary to load videos
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
			if (!endReached && !loading && loadMore && totalItemCount != 0) {
				// A task that has not finished is stopped, with interruption, before a new one
				// replaces it in loadTask.
				if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
					loadTask.cancel(true);
				}
				loadTask = new VideoListLoadTask();
				loadTask.execute();
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch (scrollState)
			{
				case OnScrollListener.SCROLL_STATE_IDLE:
					scrolling = false;
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					scrolling = true;
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					scrolling = true;
					break;
			}
		}
	};

	/**
	 * Header with a button showing how many filters are active. The shown flag keeps it from being
	 * added twice or removed when absent.
	 */
	final class FilterCountHeader
	{
		private View countView = null;
		private GridView gridView = null;
		private Boolean shown = false;
		private Context context = null;
		private Button countButton = null;

		public FilterCountHeader(Context context, HeaderFooterGridView gridView)
		{
			this.context = context;
			countView = LayoutInflater.from(context).inflate(R.layout.video_list_filter_count, null);
			countButton = (Button) countView.findViewById(R.id.filterCount);
			this.gridView = gridView;

			// Customize button
			List<Button> buttons = new ArrayList<Button>();
			buttons.add(countButton);
			countButton.setBackgroundColor(settings.minZoom);
		}
		
		private void showFilterCount()
		{
			if (!shown) {
				((HeaderFooterGridView) gridView).addHeaderView(countView);
				shown = true;
			}
		}
		
		/**
		 * The header is taken out of the wrapping adapter's list and out of the grid's own list,
		 * so neither still counts it. allSelectable is then recomputed from the remaining headers
		 * and footers, and observers are notified so the grid redraws.
		 */
		private void removeFilterCount()
		{
			if (shown) {
				HeaderFooterGridView headerGrid = (HeaderFooterGridView) gridView;
				View view = countView;
				if (headerGrid.headerViewInfos.size() > 0) {
					ListAdapter listAdapter = headerGrid.getAdapter();
					if (listAdapter != null) {
						// Remove the header from the wrapping adapter
						HeaderFooterGridView.HeaderViewAdapter wrapper = (HeaderFooterGridView.HeaderViewAdapter) listAdapter;
						for (int i = 0; i < wrapper.headerViewInfos.size(); i++) {
							if (wrapper.headerViewInfos.get(i).view == view) {
								wrapper.headerViewInfos.remove(i);
								wrapper.allSelectable = HeaderFooterGridView.HeaderViewAdapter.areAllSelectable(wrapper.headerViewInfos)
										&& HeaderFooterGridView.HeaderViewAdapter.areAllSelectable(wrapper.footerViewInfos);
								wrapper.dataSetObservable.notifyChanged();
								break;
							}
						}
					}
					HeaderFooterGridView.removeViewInfo(view, headerGrid.headerViewInfos);
				}
				shown = false;
			}
		}
		
		/**
		 * Playlist mode never shows the count. Otherwise a positive count sets the label, switches
		 * the activity's filter icon to active and adds the header; zero or less switches the icon
		 * to inactive and removes the header.
		 */
		public void updateFilterCount(int count)
		{
			if (VideoListFragment.this.playlistMode) {
				removeFilterCount();
			} else {
				if (count > 0) {
					countButton.setText(String.format(VideoListFragment.this.getString(R.string.video_filter_count), String.valueOf(count)));
					// Update MainActivity icon
					if (VideoListFragment.this.activity instanceof MainActivity) {
						MainActivity mainActivity = (MainActivity) VideoListFragment.this.activity;
						if (mainActivity.filterItem != null) {
							mainActivity.filterItem.setIcon(mainActivity.getResources().getDrawable(R.drawable.menu_filter_active));
						}
					}
					// Show
					showFilterCount();
				} else {
					// Update MainActivity icon
					if (VideoListFragment.this.activity instanceof MainActivity) {
						MainActivity mainActivity = (MainActivity) VideoListFragment.this.activity;
						if (mainActivity.filterItem != null) {
							mainActivity.filterItem.setIcon(mainActivity.getResources().getDrawable(R.drawable.menu_filter_inactive));
						}
					}
					// Remove the label
					removeFilterCount();
				}
			}
		}
	}

	/**
	 * Header for playlist mode. Its title, description, banner image, progress, avatar and profile
	 * link come from the playlist snapshot taken in onAttach. With no playlist, the header stays
	 * blank.
	 */
	final class PlaylistHeader
	{
		View headerView = null;
		GridView gridView = null;
		boolean headerAdded = false;

		public PlaylistHeader(Context context, HeaderFooterGridView gridView)
		{
			headerView = LayoutInflater.from(context).inflate(R.layout.video_list_playlist_header, null);
			this.gridView = gridView;
			// Set the playlist information
			if (playlist != null) {
				IconHolder iconHolder = new IconHolder();
				((TextView) headerView.findViewById(R.id.playlistTitle)).setText(playlist.text);
				((TextView) headerView.findViewById(R.id.playlistDescription)).setText(playlist.reason);
				iconHolder.icon = (ImageView) headerView.findViewById(R.id.banner);
				String bannerUrl = playlist.subtitle;
				// The literal text "null" counts as no banner, as does a null value. Either leads
				// to the local no-image drawable.
				if (bannerUrl != null && !bannerUrl.equals("null")) {
					ImageRequest request = ImageLoader.with(VideoListFragment.this.context)
							.load(bannerUrl);
					request.fadeIn = true;
					request.placeholder(R.drawable.playlist_banner_noimage_bw_1024)
							.into(iconHolder.icon, null);
				} else {
					ImageRequest request = ImageLoader.with(VideoListFragment.this.context)
							.load(R.drawable.playlist_banner_noimage_1024);
					request.fadeIn = true;
					request.placeholder(R.drawable.playlist_banner_noimage_1024)
							.into(iconHolder.icon, null);
				}
				// Configure complete playlist badge
				LinearLayout llPlaylistComplete = (LinearLayout) headerView.findViewById(R.id.llPlaylistComplete);
				final RelativeLayout rlPlaylistProgress;
				rlPlaylistProgress = (RelativeLayout) headerView.findViewById(R.id.rlPlaylistProgress);
				rlPlaylistProgress.setVisibility(View.GONE);
				// httpCode is read as a percentage. At 100 or more the complete badge shows; from
				// 1 to 99 the gauge and a label such as "42%" show; at 0 or below neither shows.
				int progress = playlist.httpCode;
				if (progress >= 100) {
					llPlaylistComplete.setVisibility(View.VISIBLE);
				}
				else if (progress > 0) {
					CustomGauge gauge = (CustomGauge) headerView.findViewById(R.id.cgPlaylistProgress);
					gauge.setOptions(VideoListFragment.this.context.getApplicationContext(), 15, R.color.playlistProgressTransparent, "ROUND", 135, 270, 0, 100, 0, R.color.playlistProgress, R.color.playlistProgress, 0, android.R.color.white, 0, true, true);
					gauge.setValue(progress);
					TextView tvPlaylistProgress = ((TextView) headerView.findViewById(R.id.tvPlaylistProgress));
					// Locale.US keeps the digits ASCII whatever the device locale is.
					tvPlaylistProgress.setText(String.format(Locale.US, "%d%%", progress));
					rlPlaylistProgress.setVisibility(View.VISIBLE);
				}
				// Set the avatar
				ImageView ivPlaylistAvatar = ((ImageView) headerView.findViewById(R.id.ivPlaylistAvatar));
				if (playlist.message != null) {
					ImageLoader.with(VideoListFragment.this.context)
							.load(playlist.message)
							.transform(new CircleTransformation())
							.placeholder(R.drawable.video_list_default_avatar_card)
							.resize(72, 72)
							.into(ivPlaylistAvatar, null);
				} else {
					ImageLoader.with(VideoListFragment.this.context)
							.load(playlist.message)
							.transform(new CircleTransformation())
							.placeholder(R.drawable.video_list_default_avatar_card)
							.resize(72, 72)
							.into(ivPlaylistAvatar, null);
				}
				// Configure listener
				ivPlaylistAvatar.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						((MainActivity) VideoListFragment.this.context).openUserProfile(playlist.detail);
					}
				});
			}
		}

		// Add the header to the grid once
		public void showHeader()
		{
			if (!headerAdded) {
				if (listType != VideoListProvider.ListType.PLAYLIST) {
					gridView.setAdapter(null);
				}
				((HeaderFooterGridView) gridView).addHeaderView(headerView);
				if (listType != VideoListProvider.ListType.PLAYLIST) {
					adapter = new VideoAdapter(activity);
					gridView.setAdapter(adapter);
				}
				headerAdded = true;
			}
		}
	}
	
	/**
	 * Footer with the loading indicator. The showing flag makes repeated show or hide calls do
	 * nothing.
	 */
	final class LoadingFooter
	{
		private View loadingView = null;
		private GridView gridView = null;
		private boolean showing = false;
		
		public LoadingFooter(Context context, HeaderFooterGridView gridView)
		{
			loadingView = LayoutInflater.from(context).inflate(R.layout.video_list_loading, null);
			this.gridView = gridView;
		}
		
		public void showLoading()
		{
			if (!showing) {
				((HeaderFooterGridView) gridView).addFooterView(loadingView);
				showing = true;
			}
		}
		
		public void hideLoading()
		{
			if (loadingView != null && showing) {
				((HeaderFooterGridView) gridView).removeFooterView(loadingView);
				showing = false;
			}
		}
	}

	/**
	 * Binds the videos list to the grid cards. getItem returns the position, not the item, so
	 * click handlers read videos themselves.
	 */
	final class VideoAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		
		public VideoAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return videos.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			VideoViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.video_grid_card, null);
				holder = new VideoViewHolder();
				holder.thumbnailImage = (ImageView) convertView.findViewById(R.id.videoThumbnailImage);
				holder.userAvatarImage = (ImageView) convertView.findViewById(R.id.videoUserAvatarImage);
				holder.segmentImage = (ImageView) convertView.findViewById(R.id.videoSegmentImage);
				holder.stravaImage = (ImageView) convertView.findViewById(R.id.videoStravaImage);
				holder.userMenuImage = (ImageView) convertView.findViewById(R.id.videoUserMenuImage);
				holder.userMenuView = (RelativeLayout) convertView.findViewById(R.id.videoUserMenuView);
				holder.startTrainingButton = (TextView) convertView.findViewById(R.id.videoUserMenuStartTrainingButton);
				holder.videoSegmentsButton = (TextView) convertView.findViewById(R.id.videoUserMenuVideoSegments);
				holder.segmentFullVideoButton = (TextView) convertView.findViewById(R.id.videoUserMenuSegmentFullVideo);
				holder.viewOnStravaButton = (TextView) convertView.findViewById(R.id.videoUserMenuViewOnStrava);
				holder.showProfileButton = (TextView) convertView.findViewById(R.id.videoUserMenuShowProfileButton);
				holder.activityTypeField = (TextView) convertView.findViewById(R.id.videoActivityTypeField);
				holder.userNameField = (TextView) convertView.findViewById(R.id.videoUserNameField);
				holder.titleField = (TextView) convertView.findViewById(R.id.videoTitleField);
				holder.distanceField = (TextView) convertView.findViewById(R.id.videoDistanceField);
				holder.distanceUnitField = (TextView) convertView.findViewById(R.id.videoDistanceUnitField);
				holder.slopeCategoryImage = (ImageView) convertView.findViewById(R.id.slopeCategoryImage);
				holder.positiveSlopeMetersField = (TextView) convertView.findViewById(R.id.videoPositiveSlopeMetersField);
				holder.durationMinutesField = (TextView) convertView.findViewById(R.id.videoDurationMinutesField);
				holder.durationMinutesUnitField = (TextView) convertView.findViewById(R.id.videoDurationMinutesUnitField);
				holder.estimatedKinosField = (TextView) convertView.findViewById(R.id.videoEstimatedKinosField);
				holder.estimatedAvgWattField = (TextView) convertView.findViewById(R.id.videoEstimatedAvgWattField);
				holder.bestKinosField = (TextView) convertView.findViewById(R.id.tvBestKinos);
				holder.bestAvgWattField = (TextView) convertView.findViewById(R.id.tvBestAvgWatt);
				holder.trainingModeImage = (ImageView) convertView.findViewById(R.id.ivUserTrainingMode);
				convertView.setTag(holder);
			} else {
				holder = (VideoViewHolder) convertView.getTag();
			}
			// Hide VSM menus
			holder.segmentImage.setVisibility(View.GONE);
			holder.stravaImage.setVisibility(View.GONE);
			holder.videoSegmentsButton.setVisibility(View.GONE);
			holder.segmentFullVideoButton.setVisibility(View.GONE);
			holder.viewOnStravaButton.setVisibility(View.GONE);
			final MediaItem video = videos.get(position);
			// The premium field is what the card shows as the user name, and what the profile
			// request passes on.
			final String userName = video.premium;

			// Show/hide context menu
			if (selectedPosition == position) {
				holder.userMenuView.setVisibility(View.VISIBLE);
				selectedMenuView = holder.userMenuView;
			}
			else
			{
				holder.userMenuView.setVisibility(View.GONE);
			}

			// Context menu buttons, open video or open segments or go to user profile
			holder.startTrainingButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onStartTraining(video);
				}
			});
			holder.showProfileButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					callbacks.onUserProfileRequested(userName);
				}
			});

			// Set the thumbnail image
			String thumbnailImageUrl = video.getTitle(MediaItem.Size.TYPE_MEDIUM);
			ImageLoader.with(VideoListFragment.this.getActivity())
					.load(thumbnailImageUrl)
					.transform(new GradientOverlayTransformation())
					.centerCrop()
					.resize(320, 180)
					.placeholder(R.drawable.video_list_default_thumbnail_card)
					.into(holder.thumbnailImage, null);
			// Set the avatar image
			String userAvatarImageUrl = video.getDescription(MediaItem.Size.TYPE_BIG);
			if (userAvatarImageUrl != null) {
				ImageLoader.with(VideoListFragment.this.getActivity())
						.load(userAvatarImageUrl)
						.transform(new CircleTransformation())
						.placeholder(R.drawable.video_list_default_avatar_card)
						.into(holder.userAvatarImage, null);
			} else {
				ImageLoader.with(VideoListFragment.this.getActivity())
						.load(R.drawable.user_avatar_default)
						.transform(new CircleTransformation())
						.placeholder(R.drawable.video_list_default_avatar_card)
						.into(holder.userAvatarImage, null);
			}
			// The activity type label shows only when settings.tilesUrl is one of the three listed
			// values, and only for the sports handled below.
			if (video.sport != null) {
				// Show the activity type for multi-sport apps
				if ((settings.tilesUrl.equals("fitness") ||
						settings.tilesUrl.equals("bhByJalrilia") ||
						settings.tilesUrl.equals("kettmaps"))) {
					String sport = null;
					switch (video.sport) {
						case CYCLING:
							sport = getResources().getString(R.string.activity_type_cycling);
							break;
						case RUNNING:
							sport = getResources().getString(R.string.activity_type_running);
							break;
						case ROWING:
							sport = getResources().getString(R.string.activity_type_rowing);
							break;
					}
					if (sport != null) {
						holder.activityTypeField.setText(sport);
						holder.activityTypeField.setVisibility(View.VISIBLE);
					}
				}
			}
			// Set the user name data
			holder.userNameField.setText(userName);
			// Set the title data
			holder.titleField.setText(video.summary);
			// Show the performance progress
			final String subcategory = video.subcategory;
			final int progress = video.segmentCount;
			// The progress bar replaces the title separator only when subcategory is not "NONE"
			// and segmentCount is positive.
			if (!subcategory.equals("NONE") && progress > 0) {
				// Hide separator view
				((LinearLayout) convertView.findViewById(R.id.videoTitleSeparatorView)).setVisibility(View.GONE);
				// Set progress
				ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.videoUserPerformanceProgress);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
			} else {
				((LinearLayout) convertView.findViewById(R.id.videoTitleSeparatorView)).setVisibility(View.VISIBLE);
				((ProgressBar) convertView.findViewById(R.id.videoUserPerformanceProgress)).setVisibility(View.GONE);
			}
			// Set the distance data
			float distance = video.pageSize;
			String distanceUnit = "m";
			if (distance > 1000) {
				if (distance > 10000) {
					holder.distanceField.setText(String.valueOf(Math.round(distance / 1000)));
				} else {
					holder.distanceField.setText(new DecimalFormat("#.#").format(distance / 1000));
				}
				distanceUnit = "km";
			} else {
				holder.distanceField.setText(String.valueOf((int) distance));
			}
			holder.distanceUnitField.setText(distanceUnit);
			// Set positive slope data
			holder.positiveSlopeMetersField.setText(String.valueOf(video.difficulty));
			// Set the duration data
			if ((video.duration / 60) > 0) {
				holder.durationMinutesField.setText(String.valueOf((int) Math.floor(video.duration / 60)));
				holder.durationMinutesUnitField.setText("min");
			} else {
				holder.durationMinutesField.setText(String.valueOf(video.duration));
				holder.durationMinutesUnitField.setText("s");
			}
			// Set the estimated kinos data
			holder.estimatedKinosField.setText(String.valueOf((int) video.startLat + (int) video.startLng));
			// Set the estimated average watt data
			holder.estimatedAvgWattField.setText(String.valueOf((int) video.endLat));
			// Show best kinos if present
			if (video.endLng > 0) {
				holder.bestKinosField.setText(String.valueOf((int) video.endLng));
			} else {
				holder.bestKinosField.setText("");
			}
			// Show best avg watt if present
			if (video.lng > 0) {
				holder.bestAvgWattField.setText(String.valueOf((int) video.lng));
			} else {
				holder.bestAvgWattField.setText("");
			}
			// Add training mode overlay
			String trainingMode = video.category;
			// "NONE" clears the overlay. "CHALLENGE" and "DISCOVERY" each set their own icon.
			if (!trainingMode.equals("NONE")) {
				if (trainingMode.equals("CHALLENGE"))
					holder.trainingModeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_challenge_light_24dp));
				else if (trainingMode.equals("DISCOVERY"))
					holder.trainingModeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_discovery_light_24dp));
			} else {
				holder.trainingModeImage.setImageDrawable(null);
			}

			JalriliaApplication application = (JalriliaApplication)activity.getApplication();
			// The segment icons, menu entries and slope category are set only when the application
			// has segments enabled.
			if (application.isSegmentsEnabled()) {
				// A positive rank shows the segment icon and a count label. Otherwise a true
				// thumbnail flag shows the other icon.
				if (video.rank > 0) {
					holder.segmentImage.setVisibility(View.VISIBLE);
					holder.videoSegmentsButton.setText(String.format(getResources().getString(R.string.user_menu_segments), String.valueOf(video.rank)));
					holder.videoSegmentsButton.setVisibility(View.VISIBLE);
				} else if (video.thumbnail) {
					holder.stravaImage.setVisibility(View.VISIBLE);
				}
				holder.videoSegmentsButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listener.onShowSegments(video);
					}
				});
				if (video.thumbnail) {
					// Add full video button
					holder.segmentFullVideoButton.setVisibility(View.VISIBLE);
					holder.segmentFullVideoButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							listener.onShowProfile(video.owner);
						}
					});
					// Add open in strava button
					holder.viewOnStravaButton.setVisibility(View.VISIBLE);
					holder.viewOnStravaButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Sends video.position as the segment id, then closes the open menu.
							callbacks.onStravaSegmentSelected(video.position);
							selectedMenuView.setVisibility(View.GONE);
							selectedMenuView = null;
						}
					});
				}

				// Show category
				switch(video.rating)
				{
					case 1:
						holder.slopeCategoryImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_slope_grey_4));
						break;
					case 2:
						holder.slopeCategoryImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_slope_grey_3));
						break;
					case 3:
						holder.slopeCategoryImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_slope_grey_2));
						break;
					case 4:
						holder.slopeCategoryImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_slope_grey_1));
						break;
					case 5:
						holder.slopeCategoryImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_slope_grey_hc));
						break;
					default:
						holder.slopeCategoryImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_slope_grey));
						break;
				}
			}

			return convertView;
		}
	}
	
	/**
	 * Fetches one page on a background thread, then parses it into MediaItems on the UI thread and
	 * adds them to videos. It also updates the paging state, the title and the empty view.
	 */
	final class VideoListLoadTask extends AsyncTask<Object, Void, Object>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the request, closing the scroll-load gate at once.
			loading = true;
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Build call params
			List<NameValuePair> callParams = new ArrayList<NameValuePair>(2);

			if (VideoListFragment.this.playlistMode) {
				// Playlist native params
				callParams.add(new BasicNameValuePair("playlistId", VideoListFragment.this.playlistId));
				callParams.add(new BasicNameValuePair("offset", String.valueOf(offset)));
				callParams.add(new BasicNameValuePair("limit", "12"));
			} else {
				// Videos native params
				callParams.add(new BasicNameValuePair("type", urls[1]));
				String parameterSport = VideoListFragment.this.sport;
				if (VideoListFragment.this.activity instanceof MainActivity) {
					String[] equipmentFilters = ((MainActivity) VideoListFragment.this.activity).getEquipmentFilter();
					// Equipment filters, when there are any, replace the default sport, joined by
					// "|". For example, {"a","b"} gives "a|b".
					if (equipmentFilters.length > 0) {
						parameterSport = "";
						for(int i = 0; i < equipmentFilters.length; i++) {
							if(!parameterSport.equals("")) {
								parameterSport += "|";
							}
							parameterSport += equipmentFilters[i];
						}
					}
				}
				callParams.add(new BasicNameValuePair("sport", parameterSport));
				callParams.add(new BasicNameValuePair("start", String.valueOf(offset)));
				callParams.add(new BasicNameValuePair("limit", "12"));
				// Filter settings
				VideoFilter vf = VideoListFragment.this.filters.filterSettings;
				callParams = vf.toParams(callParams);

				// Append most recents / most populars param for all tab
				if (VideoListFragment.this.listType == ListType.ALL_VIDEOS) {
					if (vf.mostRecent) {
						callParams.add(new BasicNameValuePair("type", "latest"));
					} else if (vf.mostPopular) {
						callParams.add(new BasicNameValuePair("type", "mostViewed"));
					} else if (vf.mostViewed) {
						callParams.add(new BasicNameValuePair("type", "mostViewed"));
					}
				}
			}

			callParams.addAll(VideoListFragment.this.params);

			// Check if the user is connected
			HashMap<String, String> headers = null;
			UserManager userManager = UserManager.getInstance();
			if (userManager.isLoggedIn()) {
				headers = new HashMap<String, String>();
				headers.put("Authorization", "User " + userManager.accessToken);
			}

			// The result is cast to JSONArray. A null result reaches onPostExecute as null and
			// shows the error toast.
			return (JSONArray) api.request(urls[0], callParams, headers);
		}
		
		/**
		 * Runs on the UI thread. A null result shows a toast and only reopens loading, so a later
		 * scroll can retry the same offset.
		 */
		protected void onPostExecute(Object result)
		{
			JSONArray jsonArray = (JSONArray) result;
			if (jsonArray != null) {
				if (totalCount == 0) {
					// totalRows is read from the shared API client after this request, and only
					// for the first page after a reset.
					totalCount = api.totalRows;
					if (VideoListFragment.this.playlistMode) {
						VideoListFragment.this.title = String.format(getString(R.string.video_list_title), VideoListFragment.this.playlistName, String.valueOf(totalCount));
					} else {
						VideoListFragment.this.title = String.format(getString(R.string.video_list_title), urls[2], String.valueOf(totalCount));
					}
					activity.setTitle(VideoListFragment.this.title);
				}

				if (jsonArray.length() > 0) {
					try {
						for (int a = 0; a < jsonArray.length(); a++) {
							JSONObject videoJson = jsonArray.getJSONObject(a);
							// Search and map results wrap each video under "data".
							if (VideoListFragment.this.listType == ListType.SEARCH || VideoListFragment.this.listType == ListType.MAP) {
								videoJson = videoJson.getJSONObject("data");
							}

							// Get the stats
							JSONObject stats = videoJson.getJSONObject("stats");

							// Get the sport data
							JSONObject sportData = videoJson.getJSONObject("sportData");
							boolean sectionEdited = false;
							// sectionEdited is accepted as either "1" or "true".
							if (sportData.get("sectionEdited").toString().equals("1") || sportData.get("sectionEdited").toString().equals("true")) {
								sectionEdited = true;
							}

							// Get the high quality status
							String quality = videoJson.getJSONObject("bestQuality").getString("name");
							boolean premium = false;
							if (quality.equals("hd")) {
								premium = true;
							}

							// Get the best performance
							JSONObject bestPerformance = null;
							if (!videoJson.isNull("bestPerformance")) {
								bestPerformance = videoJson.getJSONObject("bestPerformance");
							}

							// Get the price
							String priceMode = "subscription";
							String previewUrl = null;
							float price = 0f;
							// The price defaults to subscription mode with amount 0 and no
							// preview. An amount is read only for the "premium" mode, and a null
							// amount counts as 0.
							if (!videoJson.isNull("price")) {
								JSONObject priceObject = videoJson.getJSONObject("price");
								priceMode = priceObject.getString("mode");
								if (priceMode.equals("premium")) {
									price = !priceObject.isNull("amount") ? (float) priceObject.getDouble("amount") : 0f;
								}
								previewUrl = priceObject.getString("previewUrl");
							}

							// Create the media item
							MediaItem.Builder builder = new MediaItem.Builder();
							builder.json = videoJson;
							builder.context = activity;
							builder.withSport(videoJson.getJSONObject("sportData").getJSONObject("activity")); // Sport
							builder.polyline = Uri.decode(videoJson.getJSONObject("polyline").getString("low"));
							builder.withRouteInfo(videoJson.getInt("duration"), videoJson.getString("id"), videoJson.getString("title")); // Duration, Id, Title
							builder.country = videoJson.getString("country");
							builder.userName = videoJson.getString("userName"); // User
							builder.withStats(stats.getInt("dislikes"), stats.getInt("likes"), stats.getInt("viewCount")); // Dislikes, Likes, Viewed
							builder.length = videoJson.getInt("length");
							builder.withPrice(price, priceMode, previewUrl); // Price

							int level = 0;
							if ((!videoJson.isNull("climbCategory"))) {
								level = videoJson.getInt("climbCategory");
							}
							builder.climbCategory = level;

							// Each missing or null sport metric defaults to 0 before it goes to
							// withCoordinates.
							double gradient = !sportData.isNull("averagePositiveSlope") ? sportData.getDouble("averagePositiveSlope") : 0;
							double maxPositiveSlope = !sportData.isNull("positiveSlope") ? sportData.getDouble("positiveSlope") : 0;
							double averageSpeed = !sportData.isNull("averageSpeed") ? sportData.getDouble("averageSpeed") : 0;
							double workoutLoad = !sportData.isNull("workoutLoad") ? sportData.getDouble("workoutLoad") : 0;
							double workoutLoadBonus = !sportData.isNull("workoutLoadBonus") ? sportData.getDouble("workoutLoadBonus") : 0;
							double averagePower = !sportData.isNull("avgPower") ? sportData.getDouble("avgPower") : 0;
							builder.withCoordinates(gradient, maxPositiveSlope, averageSpeed, sectionEdited, workoutLoad, workoutLoadBonus, averagePower);

							// The best performance overrides workoutLoad and averagePower with its
							// own values (0 when null). Status and progress are set only when both
							// are present.
							if (bestPerformance != null) {
								workoutLoad = !bestPerformance.isNull("workoutLoad") ? bestPerformance.getDouble("workoutLoad") : 0;
								averagePower = !bestPerformance.isNull("avgPower") ? bestPerformance.getDouble("avgPower") : 0;
								// Add workout load and average power
								if (!bestPerformance.isNull("trainingMode")) {
									builder.withPositionWithLabel(workoutLoad, averagePower, bestPerformance.getString("trainingMode"));
								} else {
									builder.withPosition(workoutLoad, averagePower);
								}
								// Add status and progress
								if (!bestPerformance.isNull("status") && !bestPerformance.isNull("progress")) {
									builder.withSubcategory(bestPerformance.getString("status"), bestPerformance.getInt("progress")); // Status & Progress
								}
							}
							builder.hd = premium;
							builder.videoRatio = (float) videoJson.getDouble("videoRatio");

							// isMain counts only when present and equal to 1. mainVideoId is null
							// when absent.
							boolean isNotCompetitive = !videoJson.isNull("isMain") && videoJson.getInt("isMain") == 1;
							String mainVideoId = !videoJson.isNull("mainVideoId") ? videoJson.getString("mainVideoId") : null;
							builder.withFlag(isNotCompetitive, mainVideoId);
							boolean isStrava = !videoJson.isNull("isStrava") && videoJson.getInt("isStrava") == 1;
							// -1 means no segment id, and the segment count defaults to 0.
							int stravaSegmentId = !videoJson.isNull("stravaSegmentId") ? videoJson.getInt("stravaSegmentId") : -1;
							builder.withHidden(isStrava, stravaSegmentId);
							int vsmCount = !videoJson.isNull("stravaSegmentsCount") ? videoJson.getInt("stravaSegmentsCount") : 0;
							builder.stravaSegmentsCount = vsmCount;

							MediaItem video = builder.build();
							// Thumbnail and avatar URLs are set after build(). The adapter reads
							// them with the same size keys, and the big avatar stays unset when
							// "userAvatars" is null.
							video.setTitle(MediaItem.Size.TYPE_MEDIUM, videoJson.getJSONObject("thumbnailUrl").getString("medium"));
							if (!videoJson.isNull("userAvatars")) {
								video.setDescription(MediaItem.Size.TYPE_SMALL, videoJson.getJSONObject("userAvatars").getString("small"));
								video.setDescription(MediaItem.Size.TYPE_BIG, videoJson.getJSONObject("userAvatars").getString("big"));
							}

							// Push video to the array
							videos.add(video);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// For a total of 30, pages add 12, 24 and 30 items, so the end is reached
					// after the third page.
					if (videos.size() >= totalCount) {
						endReached = true;
						loadingFooter.hideLoading();
					}
				} else {
					// An empty page ends paging and shows the empty view. The filter hint shows
					// too, except in playlist mode.
					endReached = true;
					loadingFooter.hideLoading();
					emptyView.setVisibility(View.VISIBLE);
					if (!VideoListFragment.this.playlistMode) {
						emptyFiltersView.setVisibility(View.VISIBLE);
					}
				}
				adapter.notifyDataSetChanged();
				// The offset moves by the page size even when fewer than 12 items came back.
				offset += 12;
				if (VideoListFragment.this.playlistMode) {
				}
			} else {
				Toast.makeText(activity, getString(R.string.unable_load_video_list), Toast.LENGTH_LONG).show();
			}
			loading = false;
		}
	}
	
	/**
	 * Picks the column count from the screen width in dp and the orientation. For example, 1300
	 * landscape gives 5, 800 portrait 3, 1100 landscape 4, 500 landscape 2, 400 portrait 2, and
	 * any width of 360 or less gives 1. Cases that fit no branch keep the default of 4.
	 */
	private void updateColumnCount()
	{
		Resources resources = this.activity.getApplicationContext().getResources();
		int imageWidth = resources.getInteger(R.integer.playlist_image_width);
		float scale = resources.getDisplayMetrics().density;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int widthDP = this.getResources().getConfiguration().screenWidthDp;
		int orientation = this.getResources().getConfiguration().orientation;

		// Column count from the screen width and orientation, 4 by default
		int columns = 4;
		if (widthDP > 1200 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = 5;
		} else if (widthDP > 720 && orientation == Configuration.ORIENTATION_PORTRAIT) {
			columns = 3;
		} else if (widthDP > 1020 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = 4;
		} else if (widthDP > 720 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = 3;
		} else if (widthDP > 600 && widthDP <= 720 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = 3;
		} else if (widthDP > 360 && widthDP <= 600 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = 2;
		} else if (widthDP > 360 && widthDP <= 720  && orientation == Configuration.ORIENTATION_PORTRAIT) {
			columns = 2;
		} else if (widthDP <= 360) {
			columns = 1;
		}

		gridView.setNumColumns(columns);
	}
	
	/**
	 * Recomputes the columns when the configuration changes, since width and orientation can both
	 * change.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateColumnCount();
	}

	/**
	 * Link span for the subscribe part of the banner. Clicks go to the MainActivity view with id
	 * userSubscribe.
	 */
	private static class SubscribeSpan extends ClickableSpan
	{
		final VideoListFragment fragment;
		SubscribeSpan(VideoListFragment fragment)
		{
			this.fragment = fragment;
		}
		@Override
		public void onClick(View widget)
		{
			MainActivity mainActivity = (MainActivity) fragment.activity;
			mainActivity.clickViewById(R.id.userSubscribe);
		}
	}

	/**
	 * Link span for the info part of the banner. Clicks open the playlists screen in MainActivity.
	 */
	private static class InfoSpan extends ClickableSpan
	{
		final VideoListFragment fragment;
		InfoSpan(VideoListFragment fragment)
		{
			this.fragment = fragment;
		}
		@Override
		public void onClick(View widget)
		{
			MainActivity mainActivity = (MainActivity) fragment.activity;
			mainActivity.showPlaylists();
		}
	}
}
