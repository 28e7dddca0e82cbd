/*
 * Shows the videos related to one main video as a paged grid, with a header card for that video
 * and a subscribe banner. onAttach casts the activity to two listener interfaces.
 * onActivityCreated then builds the grid, adapter and loading footer, and loads the main video
 * through VideoInfoTask. Only once that video arrives are the header added, the columns sized and
 * the first VideoPageLoader run. Each page appends parsed MediaItems to videos and advances offset
 * by 12, and the scroll listener asks for more until reachedEnd. The adapter, loader and listeners
 * share videos, offset, loading and selectedMenu.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrilia.trainingapps.helper.MainActivity;
import com.jalrilia.trainingapps.helper.ui.HeaderFooterGridView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListFragment2 extends Fragment {
	private static final String TAG = VideoListFragment2.class.getSimpleName();

	/**
	 * After each request, onPostExecute reads this client's totalRows to fill totalCount.
	 */
	private ApiClient apiClient = ApiClient.getInstance();
	/**
	 * Backs VideoGridAdapter. Each page appends to it, and retry clears it.
	 */
	List<MediaItem> videos = new ArrayList<MediaItem>();
	/**
	 * Sent as the "start" parameter. It grows by 12 after every non-null page, however many items
	 * that page held.
	 */
	int offset = 0;
	/**
	 * Zero means the total is not yet known; the first successful page sets it and the activity
	 * title.
	 */
	int totalCount = 0;
	private AppConfig userSettings = AppConfig.getInstance();
	private Context context;
	/**
	 * Appended after the fixed paging parameters on every page request.
	 */
	private List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
	private String sportType = "cycling";
	/**
	 * The latest page loader. onDestroyView cancels it, and retry and the scroll listener replace
	 * it.
	 */
	private VideoPageLoader pageTask;
	/**
	 * Starts as the parcelable argument, then VideoInfoTask replaces it. Page loading needs it
	 * non-null because its title is sent as "mainVideo".
	 */
	private MediaItem video;
	private String videoId;

	private VideoGridAdapter adapter;
	private HeaderFooterGridView gridView;
	private ImageView staticMapView;
	private LinearLayout clickableCard;

	LinearLayout emptyView, errorView;
	private Button retryButton;
	LoadingFooter footer;
	/**
	 * True from onPreExecute until onPostExecute ends; while set, the scroll listener starts no
	 * page.
	 */
	private boolean loading;
	/**
	 * Set when a page is empty or the item count reaches totalCount; retry clears it.
	 */
	boolean reachedEnd;
	/**
	 * Bound in onCreateView and read by ResumeBannerUpdater, which skips its work while either is
	 * null.
	 */
	FrameLayout bannerView;
	TextView bannerSubscribeText;
	private SegmentHeader header;

	VideoListProvider urlBuilder;
	VideoListProvider.ListType listType;
	/**
	 * getListConfig fills this: index 0 is the URL passed to apiClient.request, and index 1 is
	 * sent as "type".
	 */
	String[] urls;
	/**
	 * Both listeners are the attached activity itself, cast in onAttach.
	 */
	VideoListFragment.OnVideoListSelectedListener segmentListener;
	VideoListFragment.OnVideoListCallbacks profileListener;
	Activity activity;

	/**
	 * -1 means no card menu is open; getView uses it to keep the open menu on the right card as
	 * views are recycled.
	 */
	private int selectedPosition = -1;
	/**
	 * The one visible card menu, or null, so that opening a menu can close the previous one.
	 */
	private View selectedMenu;
	private boolean scrolling;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container.
		View view = inflater.inflate(
				AppResources3.LayoutIds.fragment_video_segment_list, container,
				false);
		context = getActivity();

		emptyView = (LinearLayout) view
				.findViewById(AppResources3.ViewIds.empty);
		errorView = (LinearLayout) view
				.findViewById(AppResources3.ViewIds.error);
		retryButton = (Button) view
				.findViewById(AppResources3.ViewIds.retry);
		// Retry resets paging and reloads from offset 0; it relies on adapter, footer and
		// urlBuilder from onAttach and onActivityCreated.
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VideoListProvider.ListType type = listType;
				reachedEnd = false;
				emptyView.setVisibility(View.GONE);
				errorView.setVisibility(View.GONE);
				listType = type;
				activity.setTitle(getString(AppResources3.StringResources.loading));
				urls = urlBuilder.getListConfig(listType);
				offset = 0;
				totalCount = 0;
				videos.clear();
				// show() adds only when not already shown, so hiding first puts the footer back
				// even if an earlier page hid it.
				footer.hide();
				footer.show();
				adapter.notifyDataSetChanged();
				// Without a main video, a page request could not send "mainVideo", so none is
				// started.
				if (video != null) {
					pageTask = new VideoPageLoader();
					pageTask.execute();
				}
			}
		});

		bannerView = (FrameLayout) view.findViewById(AppResources3.ViewIds.bannerSubscribe);
		bannerSubscribeText = (TextView) view.findViewById(AppResources3.ViewIds.bannerSubscribeText);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The filter is hidden when leaving this list, but only a MainActivity host has one.
		if (activity instanceof MainActivity) {
			MainActivity a = (MainActivity) activity;
			a.setFilterVisible(false);
		}
		if (pageTask != null) {
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a finished
			// request no longer touches this fragment's views.
			pageTask.cancel(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The activity is stored first so the casts below and later callbacks can use it.
		this.activity = activity;
		// check that the containing activity implements our callback
		try {
			segmentListener = (VideoListFragment.OnVideoListSelectedListener) this.activity;
			profileListener = (VideoListFragment.OnVideoListCallbacks) this.activity;
			// Built here so onActivityCreated can call getListConfig on it.
			urlBuilder = new VideoListProvider(this.activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnVideoListSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// The fragment needs arguments with a "VideoListType" entry; getArguments returning null
		// would throw here.
		listType = (VideoListProvider.ListType) args.getSerializable("VideoListType");
		video = args.getParcelable("com.jalrilia.trainingapps.api.Video");
		if (video != null) {
			activity.setTitle(video.summary);
		}
		videoId = args.getString("videoId");

		urls = urlBuilder.getListConfig(listType);

		// The grid is this fragment's own: the activity may still hold the previous list's grid.
		gridView = (HeaderFooterGridView) getView().findViewById(AppResources3.ViewIds.videoGrid);
		gridView.setBackgroundColor(getResources().getColor(AppResources3.ColorIds.strava));

		adapter = new VideoGridAdapter(activity);

		footer = new LoadingFooter(activity, gridView);
		footer.show();

		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(scrollListener);
		gridView.setOnItemClickListener(itemClickListener);

		if (video != null) {
			// When a video was passed, its title is the id given to VideoInfoTask, replacing any
			// "videoId" argument.
			videoId = video.title;
		}

		// fetch video details and start loading the rest
		VideoInfoTask videoTask = new VideoInfoTask(new VideoInfoListener() {
			@Override
			public void onVideoLoaded(MediaItem video) {
				VideoListFragment2.this.video = video;
				// The callback can arrive after the fragment is detached; isAdded stops views
				// being built for a gone activity.
				if (VideoListFragment2.this.video != null && isAdded()) {
					// SegmentHeader reads the video's fields in its constructor, so it can only be
					// built once the video is known.
					header = new SegmentHeader(activity, gridView);
					header.bind();

					// This runs after the header exists because updateColumnCount adjusts
					// clickableCard and staticMapView, which SegmentHeader assigns.
					updateColumnCount();

					// fetch videos
					pageTask = new VideoPageLoader();
					pageTask.execute();
				}
			}

			@Override
			public void onError() {
			}
		}, activity, videoId);

		videoTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (activity instanceof MainActivity) {
			MainActivity a = (MainActivity) activity;
			a.setHomeAsUp(true);
		}

		// onResume runs on the main thread, where runOnUiThread runs the Runnable at once.
		Runnable bannerUpdater = new ResumeBannerUpdater(this);
		activity.runOnUiThread(bannerUpdater);
	}

	/**
	 * Adapts videos to grid cards. getItem returns the position rather than the MediaItem.
	 */
	final class VideoGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public VideoGridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// View-holder pattern: a new card's looked-up children are cached in its tag, so a
			// recycled card skips every findViewById.
			View view = convertView;
			VideoViewHolder holder;

			if (view == null) {
				view = inflater.inflate(
						AppResources3.LayoutIds.video_grid_card, null);
				holder = new VideoViewHolder();
				holder.thumbnailImage = (ImageView) view
						.findViewById(AppResources3.ViewIds.videoThumbnailImage);
				holder.userAvatarImage = (ImageView) view
						.findViewById(AppResources3.ViewIds.videoUserAvatarImage);
				holder.stravaImage = (ImageView) view
						.findViewById(AppResources3.ViewIds.videoStravaImage);
				holder.userMenuImage = (ImageView) view
						.findViewById(AppResources3.ViewIds.videoUserMenuImage);
				holder.userMenuView = (RelativeLayout) view
						.findViewById(AppResources3.ViewIds.videoUserMenuView);
				holder.startTrainingButton = (TextView) view
						.findViewById(AppResources3.ViewIds.videoUserMenuStartTrainingButton);
				holder.videoSegmentsButton = (TextView) view
						.findViewById(AppResources3.ViewIds.videoUserMenuVideoSegments);
				holder.segmentFullVideoButton = (TextView) view
						.findViewById(AppResources3.ViewIds.videoUserMenuSegmentFullVideo);
				holder.viewOnStravaButton = (TextView) view
						.findViewById(AppResources3.ViewIds.videoUserMenuViewOnStrava);
				holder.showProfileButton = (TextView) view
						.findViewById(AppResources3.ViewIds.videoUserMenuShowProfileButton);
				holder.activityTypeField = (TextView) view
						.findViewById(AppResources3.ViewIds.videoActivityTypeField);
				holder.userNameField = (TextView) view
						.findViewById(AppResources3.ViewIds.videoUserNameField);
				holder.titleField = (TextView) view
						.findViewById(AppResources3.ViewIds.videoTitleField);
				holder.distanceField = (TextView) view
						.findViewById(AppResources3.ViewIds.videoDistanceField);
				holder.distanceUnitField = (TextView) view
						.findViewById(AppResources3.ViewIds.videoDistanceUnitField);
				holder.slopeCategoryImage = (ImageView) view
						.findViewById(AppResources3.ViewIds.slopeCategoryImage);
				holder.positiveSlopeMetersField = (TextView) view
						.findViewById(AppResources3.ViewIds.videoPositiveSlopeMetersField);
				holder.durationMinutesField = (TextView) view
						.findViewById(AppResources3.ViewIds.videoDurationMinutesField);
				holder.durationMinutesUnitField = (TextView) view
						.findViewById(AppResources3.ViewIds.videoDurationMinutesUnitField);
				holder.estimatedKinosField = (TextView) view
						.findViewById(AppResources3.ViewIds.videoEstimatedKinosField);
				holder.estimatedAvgWattField = (TextView) view
						.findViewById(AppResources3.ViewIds.videoEstimatedAvgWattField);
				holder.bestKinosField = (TextView) view
						.findViewById(AppResources3.ViewIds.tvBestKinos);
				holder.bestAvgWattField = (TextView) view
						.findViewById(AppResources3.ViewIds.tvBestAvgWatt);
				holder.trainingModeImage = (ImageView) view
						.findViewById(AppResources3.ViewIds.ivUserTrainingMode);
				view.setTag(holder);

			} else {
				holder = (VideoViewHolder) view.getTag();
			}
			final MediaItem item = videos.get(position);
			final String userName = item.premium;

			// selectedMenu is reassigned to this holder's menu because the open card may now be
			// drawn by a different recycled view.
			if (selectedPosition == position) {
				holder.userMenuView.setVisibility(View.VISIBLE);
				selectedMenu = holder.userMenuView;
			} else {
				holder.userMenuView.setVisibility(View.GONE);
			}

			if (item.thumbnail) {
				holder.stravaImage.setVisibility(View.VISIBLE);
			} else {
				holder.stravaImage.setVisibility(View.GONE);
			}

			// The listeners are set on every bind so that each captures the item now at this
			// position, not the one from an earlier use of the view.
			holder.startTrainingButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					segmentListener.onStartTraining(item);
				}
			});

			holder.videoSegmentsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					segmentListener.onShowSegments(item);
				}
			});

			holder.showProfileButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					profileListener.onUserProfileRequested(userName);
				}
			});

			holder.viewOnStravaButton.setVisibility(View.VISIBLE);
			holder.viewOnStravaButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					profileListener.onStravaSegmentSelected(item.position);
					selectedMenu.setVisibility(View.GONE);
					selectedMenu = null;
				}
			});

			ImageLoader
					.with(getActivity())
					.load(item.getTitle(MediaItem.Size.TYPE_MEDIUM))
					.transform(new GradientOverlayTransformation())
					.resize(320, 180)
					.placeholder(AppResources3.DrawableIds.video_list_default_thumbnail_card)
					.into(holder.thumbnailImage, null);

			// With no big avatar URL, the default avatar drawable is loaded through the same
			// circle transform.
			String ava = item.getDescription(MediaItem.Size.TYPE_BIG);
			if (ava != null) {
				ImageLoader
						.with(getActivity())
						.load(ava)
						.transform(new CircleTransformation())
						.placeholder(AppResources3.DrawableIds.video_list_default_avatar_card)
						.into(holder.userAvatarImage, null);
			} else {
				ImageLoader
						.with(getActivity())
						.load(AppResources3.DrawableIds.user_avatar_default)
						.transform(new CircleTransformation())
						.placeholder(AppResources3.DrawableIds.video_list_default_avatar_card)
						.into(holder.userAvatarImage, null);
			}

			// The sport label appears only for these three tilesUrl values, and only for the three
			// sports below; other sports leave the field as it was.
			if (item.sport != null && (userSettings.tilesUrl.equals("fitness")
					|| userSettings.tilesUrl.equals("bhByJalrilia")
					|| userSettings.tilesUrl.equals("kettmaps"))) {
				String sportType = null;

				switch (item.sport) {
					case CYCLING:
						sportType = getResources().getString(AppResources3.StringResources.activity_type_cycling);
						break;
					case RUNNING:
						sportType = getResources().getString(AppResources3.StringResources.activity_type_running);
						break;
					case ROWING:
						sportType = getResources().getString(AppResources3.StringResources.activity_type_rowing);
						break;
				}

				if (sportType != null) {
					holder.activityTypeField.setText(sportType);
					holder.activityTypeField.setVisibility(View.VISIBLE);
				}
			}

			holder.userNameField.setText(item.premium);
			holder.titleField.setText(item.summary);

			String categories = item.subcategory;
			int performance = item.segmentCount;

			// categories must be non-null. A progress bar replaces the title separator only when a
			// category is set and progress is positive.
			if (!categories.equals("NONE") && performance > 0) {
				LinearLayout ll = (LinearLayout) view
						.findViewById(AppResources3.ViewIds.videoTitleSeparatorView);
				ll.setVisibility(View.GONE);

				ProgressBar prg = (ProgressBar) view
						.findViewById(AppResources3.ViewIds.videoUserPerformanceProgress);
				prg.setVisibility(View.VISIBLE);
				prg.setProgress(performance);
			} else {
				view.findViewById(AppResources3.ViewIds.videoTitleSeparatorView)
						.setVisibility(View.VISIBLE);
				view.findViewById(AppResources3.ViewIds.videoUserPerformanceProgress)
						.setVisibility(View.GONE);
			}

			// The distance is in metres. 850 shows "850 m", 5430 shows "5.4 km" (locale decimal
			// mark), and 12600 shows "13 km"; exactly 1000 stays "1000 m".
			float distance = item.pageSize;
			String unit = "m";
			if (distance > 1000) {
				if (distance > 10000) {
					holder.distanceField.setText(String.valueOf(Math.round(distance / 1000)));
				} else {
					holder.distanceField.setText(new DecimalFormat("#.#")
							.format(distance / 1000));
				}
				unit = "km";
			} else {
				holder.distanceField.setText(String.valueOf((int) distance));
			}
			holder.distanceUnitField.setText(unit);

			holder.positiveSlopeMetersField.setText(String
					.valueOf(item.difficulty));

			// duration
			if (item.duration / 60 <= 0) {
				holder.durationMinutesField.setText(String
						.valueOf(item.duration));
				holder.durationMinutesUnitField.setText("s");
			} else {
				holder.durationMinutesField.setText(String
						.valueOf((int) Math.floor(item.duration / 60)));
				holder.durationMinutesUnitField.setText("min");
			}

			// The two values are truncated before they are added, so 120.7 and 15.9 show 135.
			holder.estimatedKinosField.setText(String.valueOf((int) item.startLat + (int) item.startLng));
			holder.estimatedAvgWattField.setText(String.valueOf((int) item.endLat));

			// Best values are shown only when positive.
			if (item.endLng > 0) {
				holder.bestKinosField.setText(String.valueOf((int) item.endLng));
			} else {
				holder.bestKinosField.setText("");
			}
			if (item.lng > 0) {
				holder.bestAvgWattField.setText(String.valueOf((int) item.lng));
			} else {
				holder.bestAvgWattField.setText("");
			}

			// category must be non-null. "NONE" clears the icon; a value other than CHALLENGE or
			// DISCOVERY leaves the earlier drawable.
			String training = item.category;
			if (!training.equals("NONE")) {
				if (training.equals("CHALLENGE")) {
					holder.trainingModeImage.setImageDrawable(getResources().getDrawable(
							AppResources3.DrawableIds.icon_challenge_light_24dp));
				} else if (training.equals("DISCOVERY")) {
					holder.trainingModeImage.setImageDrawable(getResources().getDrawable(
							AppResources3.DrawableIds.icon_discovery_light_24dp));
				}
			} else {
				holder.trainingModeImage.setImageDrawable(null);
			}

			// The slope icon is set only for the "trainer" tilesUrl. Rating 1 maps to grey_4 and
			// so on down to 4 for grey_1, and 5 maps to the hc icon.
			if (userSettings.tilesUrl.equals("trainer")) {
				switch (item.rating) {
					case 1:
						holder.slopeCategoryImage.setImageDrawable(getResources()
								.getDrawable(
										AppResources3.DrawableIds.ic_slope_grey_4));
						break;
					case 2:
						holder.slopeCategoryImage.setImageDrawable(getResources()
								.getDrawable(
										AppResources3.DrawableIds.ic_slope_grey_3));
						break;
					case 3:
						holder.slopeCategoryImage.setImageDrawable(getResources()
								.getDrawable(
										AppResources3.DrawableIds.ic_slope_grey_2));
						break;
					case 4:
						holder.slopeCategoryImage.setImageDrawable(getResources()
								.getDrawable(
										AppResources3.DrawableIds.ic_slope_grey_1));
						break;
					case 5:
						holder.slopeCategoryImage.setImageDrawable(getResources()
								.getDrawable(
										AppResources3.DrawableIds.ic_slope_grey_hc));
						break;
					default:
						break;
				}
			}

			return view;
		}

	}

	/**
	 * Wraps one inflated loading view as the grid's footer. The shown flag makes repeated show or
	 * hide calls no-ops, so the view is never added twice.
	 */
	final class LoadingFooter {
		private View loadingView = null;
		private GridView gridView = null;
		private boolean shown = false;

		public LoadingFooter(Context context, HeaderFooterGridView grid) {
			loadingView = LayoutInflater.from(context).inflate(
					AppResources3.LayoutIds.video_list_loading, null);
			this.gridView = grid;
		}

		public void show() {
			if (!shown) {
				((HeaderFooterGridView) gridView).addFooterView(loadingView);
				shown = true;
			}
		}

		public void hide() {
			if (loadingView != null && shown) {
				((HeaderFooterGridView) gridView).removeFooterView(loadingView);
				shown = false;
			}
		}
	}


	/**
	 * Toggles a card's menu, with at most one open. Tapping the open card closes it and resets
	 * selectedPosition to -1; tapping another card moves the menu there.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			boolean showMenu = true;
			RelativeLayout menuView = (RelativeLayout) view
					.findViewById(AppResources3.ViewIds.videoUserMenuView);

			if (selectedMenu != null) {
				selectedMenu.setVisibility(View.GONE);
				if (selectedMenu == menuView) {
					selectedPosition = -1;
					showMenu = false;
				}
				selectedMenu = null;
			}

			if (showMenu) {
				menuView.setVisibility(View.VISIBLE);
				selectedMenu = menuView;
				selectedPosition = position;
			}
		}
	};

	/**
	 * Fetches one page of related videos on a background thread, then parses and appends it on the
	 * UI thread. doInBackground reads offset, urls and video off the UI thread.
	 */
	final class VideoPageLoader extends
			AsyncTask<Void, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(Void... source) {
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("type", urls[1]));
			params.add(new BasicNameValuePair("start", String.valueOf(offset)));
			// This limit matches the step by which onPostExecute advances offset.
			params.add(new BasicNameValuePair("limit", "12"));
			params.add(new BasicNameValuePair("mainVideo", video.title));
			params.addAll(extraParams);

			HashMap<String, String> headers = null;

			UserManager tokenStorage = UserManager.getInstance();
			// The Authorization header goes only on requests from a logged-in user; otherwise
			// headers stays null.
			if (tokenStorage.isLoggedIn()) {
				headers = new HashMap<String, String>();
				headers.put("Authorization",
						"User " + tokenStorage.accessToken);
			}

			// A JSONArray result counts as success, and null is handled in onPostExecute as a
			// failed load.
			return (JSONArray) apiClient.request(urls[0], params,
					headers);
		}

		@Override
		protected void onPostExecute(JSONArray json) {
			// On null, offset and the list stay unchanged and only a toast appears; loading is
			// still cleared, so scrolling can try again.
			if (json != null) {
				if (totalCount == 0) {
					totalCount = apiClient.totalRows;
					activity.setTitle(String.format(
							getString(AppResources3.StringResources.video_segments_list_title),
							video.summary, String.valueOf(totalCount)));
				}

				// An empty array ends paging, hides the footer and shows the empty view.
				if (json.length() > 0) {

					try {

						// A JSONException stops the rest of this page, but items already added
						// stay, and offset still advances by 12.
						for (int i = 0; i < json.length(); i++) {
							JSONObject obj = json.getJSONObject(i);

							JSONObject m = obj
									.getJSONObject("stats");

							JSONObject sportData = obj
									.getJSONObject("sportData");

							boolean sectionEdited = false;
							// The flag is true when the value's string form is "1" or "true",
							// whatever its JSON type.
							if (sportData.get("sectionEdited").toString()
									.equals("1")
									|| sportData.get("sectionEdited")
									.toString().equals("true")) {
								sectionEdited = true;
							}
							boolean hdCapable = obj
									.getJSONObject("bestQuality")
									.getString("name")
									.equals("hd");

							JSONObject bestPerformanceJson = null;
							if (!obj.isNull("bestPerformance")) {
								bestPerformanceJson = obj
										.getJSONObject("bestPerformance");
							}

							float price = 0;
							String priceMode = "subscription";
							String previewUrl = null;
							// The defaults are price 0, mode "subscription" and no preview. The
							// amount is read only in premium mode, but previewUrl is required
							// whenever a price object exists.
							if (!obj.isNull("price")) {
								JSONObject priceData = obj.getJSONObject("price");
								priceMode = priceData.getString("mode");
								if (priceMode.equals("premium")) {
									price = (float) (!priceData.isNull("amount") ? priceData.getDouble("amount") : 0.0d);
								}
								previewUrl = priceData.getString("previewUrl");
							}

							MediaItem.Builder builder = new MediaItem.Builder();
							builder.json = obj;
							builder.context = activity;
							builder = builder.withSport(obj.getJSONObject("sportData").getJSONObject("activity"));
							builder.thumbnailUrl = Uri.decode(obj.getJSONObject("polyline").getString("low"));
							builder = builder.setBasicInfo(obj.getInt("duration"), obj.getString("id"), obj.getString("title"));
							builder.countryName = obj.getString("country");
							builder.tag = obj.getString("userName");
							builder = builder.setStats(m.getInt("dislikes"), m.getInt("likes"), m.getInt("viewCount"));
							builder.watched = obj.getInt("length");
							builder = builder.setPrice(price, priceMode, previewUrl);
							// Missing optional numbers here and below become 0 rather than failing
							// the item.
							builder.level = !obj.isNull("climbCategory") ? obj.getInt("climbCategory") : 0;
							builder.setSportData(!sportData.isNull("averagePositiveSlope") ? sportData.getDouble("averagePositiveSlope") : 0,
									!sportData.isNull("positiveSlope") ? sportData.getDouble("positiveSlope") : 0,
									!sportData.isNull("averageSpeed") ? sportData.getDouble("averageSpeed") : 0,
									sectionEdited,
									!sportData.isNull("workoutLoad") ? sportData.getDouble("workoutLoad") : 0,
									!sportData.isNull("workoutLoadBonus") ? sportData.getDouble("workoutLoadBonus") : 0,
									!sportData.isNull("avgPower") ? sportData.getDouble("avgPower") : 0);

									if (bestPerformanceJson != null) {
										double wl = 0, wa = 0;
										if (!bestPerformanceJson.isNull("workoutLoad")) {
											wl = bestPerformanceJson.getDouble("workoutLoad");
										}
										if (!bestPerformanceJson.isNull("avgPower")) {
											wa = bestPerformanceJson.getDouble("avgPower");
										}
										if (!bestPerformanceJson.isNull("trainingMode")) {
											builder.setBestPerformanceWithMode(wl, wa, bestPerformanceJson.getString("trainingMode"));
										} else {
											builder.setBestPerformance(wl, wa);
										}

										// A performance status is recorded only when both status
										// and progress are present.
										if (!bestPerformanceJson.isNull("status") && !bestPerformanceJson.isNull("progress")) {
											builder.setPerformanceStatus(bestPerformanceJson.getString("status"), bestPerformanceJson.getInt("progress"));
										}
									}
							builder.premium = hdCapable;
							builder.rating = (float) obj.getDouble("videoRatio");
							// The main flag is true only when isMain is exactly 1. stravaSegmentId
							// below defaults to -1.
							builder.setMainVideo(!obj.isNull("isMain") && obj.getInt("isMain") == 1,
									!obj.isNull("mainVideoId") ? obj.getString("mainVideoId") : null);
							builder.setStravaSegment(!obj.isNull("isStrava") && obj.getInt("isStrava") == 1,
									!obj.isNull("stravaSegmentId") ? obj.getInt("stravaSegmentId") : -1);
							builder.stravaInfoCount = !obj.isNull("stravaSegmentsCount") ? obj.getInt("stravaSegmentsCount") : 0;
							MediaItem item = builder.build();
							// This medium thumbnail is the one getView loads for the card.
							item.setTitle(MediaItem.Size.TYPE_MEDIUM, obj.getJSONObject(
									"thumbnailUrl").getString("medium"));
							if (!obj.isNull("userAvatars")) {
								item.setDescription(MediaItem.Size.TYPE_SMALL, obj.getJSONObject("userAvatars").getString("small"));
								item.setDescription(MediaItem.Size.TYPE_BIG, obj.getJSONObject("userAvatars").getString("big"));
							}
							videos.add(item);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// With totalCount 30, pages bring the count to 12, then 24, then 30, and the
					// third page ends paging.
					if (videos.size() >= totalCount) {
						reachedEnd = true;
						footer.hide();
					}

				} else {
					reachedEnd = true;
					footer.hide();
					emptyView.setVisibility(View.VISIBLE);
				}
				// notify adapter
				adapter.notifyDataSetChanged();
				offset = offset + 12;

			} else {
				Toast.makeText(activity,
						getString(AppResources3.StringResources.unable_load_video_list),
						Toast.LENGTH_LONG).show();
			}

			loading = false;
		}

		@Override
		protected void onPreExecute() {
			loading = true;
		}

	}

	/**
	 * Builds the header card for the main video from the fragment's video field, so video must be
	 * non-null when it is constructed. It also assigns the fragment's staticMapView and
	 * clickableCard. Its own selectedMenu tracks only the header's menu, separate from the grid's.
	 */
	final class SegmentHeader {
		View view = null;
		GridView grid = null;
		View selectedMenu;
		boolean bound;

		public SegmentHeader(Context context, HeaderFooterGridView grid) {
			view = LayoutInflater.from(context).inflate(AppResources3.LayoutIds.video_list_segment_header, null);
			this.grid = grid;

			ImageView thumbnailImage = (ImageView) view
					.findViewById(AppResources3.ViewIds.videoThumbnailImage);
			ImageLoader
					.with(context)
					.load(video.getTitle(MediaItem.Size.TYPE_MEDIUM))
					.transform(new GradientOverlayTransformation())
					.resize(320, 180)
					.placeholder(AppResources3.DrawableIds.video_list_default_thumbnail_card)
					.into(thumbnailImage, null);

			ImageView avatarImage = (ImageView) view
					.findViewById(AppResources3.ViewIds.videoUserAvatarImage);

			String ava = video.getDescription(MediaItem.Size.TYPE_BIG);
			if (ava != null) {
				ImageLoader
						.with(getActivity())
						.load(ava)
						.transform(new CircleTransformation())
						.placeholder(AppResources3.DrawableIds.video_list_default_avatar_card)
						.into(avatarImage, null);
			} else {
				ImageLoader
						.with(getActivity())
						.load(AppResources3.DrawableIds.user_avatar_default)
						.transform(new CircleTransformation())
						.placeholder(AppResources3.DrawableIds.video_list_default_avatar_card)
						.into(avatarImage, null);
			}

			TextView user = (TextView) view.findViewById(AppResources3.ViewIds.videoUserNameField);
			user.setText(video.premium);

			TextView title = (TextView) view.findViewById(AppResources3.ViewIds.videoTitleField);
			title.setText(video.summary);

			staticMapView = (ImageView) view.findViewById(AppResources3.ViewIds.staticMapView);
			// A 240x240 static map image keyed by the main video's title.
			ImageRequest request = ImageLoader
					.with(context)
					.load("https://v4.maps.example/external/staticmap/" + video.title + "/roadmap/240x240");

			request.resize(240, 240).centerCrop();
			request.into(staticMapView, null);

			TextView count = (TextView) view
					.findViewById(AppResources3.ViewIds.segmentCountField);
			count.setText(String.valueOf(video.rank));

			String categories = video.subcategory;
			int performance = video.segmentCount;
			// There is no else branch: a freshly inflated header keeps the layout's default
			// progress visibility.
			if (!categories.equals("NONE") && performance > 0) {
				ProgressBar prg = (ProgressBar) view
						.findViewById(AppResources3.ViewIds.videoUserPerformanceProgress);
				prg.setVisibility(View.VISIBLE);
				prg.setProgress(performance);
			}

			float distance = video.pageSize;
			String unit = "m";
			TextView distanceField = (TextView) view
					.findViewById(AppResources3.ViewIds.videoDistanceField);

			// Uses the same metre and kilometre formatting as the grid cards.
			if (distance > 1000) {
				if (distance > 10000) {
					distanceField.setText(String
							.valueOf(Math.round(distance / 1000)));
				} else {
					distanceField.setText(new DecimalFormat("#.#")
							.format(distance / 1000));
				}
				unit = "km";
			} else {
				distanceField.setText(String.valueOf((int) distance));
			}

			TextView distanceUnitField = (TextView) view
					.findViewById(AppResources3.ViewIds.videoDistanceUnitField);
			distanceUnitField.setText(unit);

			TextView posSlopeField = (TextView) view
					.findViewById(AppResources3.ViewIds.videoPositiveSlopeMetersField);
			posSlopeField.setText(String.valueOf(video.difficulty));

			// duration
			TextView durationField = (TextView) view
					.findViewById(AppResources3.ViewIds.videoDurationMinutesField);
			TextView durationUnitField = (TextView) view
					.findViewById(AppResources3.ViewIds.videoDurationMinutesUnitField);
			if (video.duration / 60 <= 0) {
				durationField.setText(String
						.valueOf(video.duration));
				durationUnitField.setText("s");
			} else {
				durationField.setText(String
						.valueOf((int) Math.floor(video.duration / 60)));
				durationUnitField.setText("min");
			}

			TextView estimatedKinos = (TextView) view
					.findViewById(AppResources3.ViewIds.videoEstimatedKinosField);
			estimatedKinos.setText(String.valueOf((int) video.startLat + (int) video.startLng));
			TextView estimatedAvgWatt = (TextView) view
					.findViewById(AppResources3.ViewIds.videoEstimatedAvgWattField);
			estimatedAvgWatt.setText(String.valueOf((int) video.endLat));

			// The best values are written only when positive; otherwise the layout's default text
			// stays.
			if (video.endLng > 0) {
				TextView bestKinos = (TextView) view
						.findViewById(AppResources3.ViewIds.tvBestKinos);
				bestKinos.setText(String.valueOf((int) video.endLng));
			}
			if (video.lng > 0) {
				TextView bestAvgWatt = (TextView) view
						.findViewById(AppResources3.ViewIds.tvBestAvgWatt);
				bestAvgWatt.setText(String.valueOf((int) video.lng));
			}

			ImageView trainingModeImage = (ImageView) view
					.findViewById(AppResources3.ViewIds.ivUserTrainingMode);
			String training = video.category;
			if (!training.equals("NONE")) {
				if (training.equals("CHALLENGE")) {
					trainingModeImage.setImageDrawable(getResources().getDrawable(
							AppResources3.DrawableIds.icon_challenge_light_24dp));
				} else if (training.equals("DISCOVERY")) {
					trainingModeImage.setImageDrawable(getResources().getDrawable(
							AppResources3.DrawableIds.icon_discovery_light_24dp));
				}
			}

			clickableCard = (LinearLayout) view.findViewById(AppResources3.ViewIds.clickableCard);
			// The same toggle as the grid's item click, using the header's own selectedMenu.
			clickableCard.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					boolean showMenu = true;
					RelativeLayout menuView = (RelativeLayout) SegmentHeader.this.view
							.findViewById(AppResources3.ViewIds.videoUserMenuView);

					if (selectedMenu != null) {
						selectedMenu.setVisibility(View.GONE);
						if (selectedMenu == menuView) {
							showMenu = false;
						}
						selectedMenu = null;
					}

					if (showMenu) {
						menuView.setVisibility(View.VISIBLE);
						selectedMenu = menuView;
					}
				}
			});

			TextView startTrainingButton = (TextView) view
					.findViewById(AppResources3.ViewIds.videoUserMenuStartTrainingButton);
			startTrainingButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					segmentListener.onStartTraining(video);
				}
			});

			TextView showProfileButton = (TextView) view
					.findViewById(AppResources3.ViewIds.videoUserMenuShowProfileButton);
			showProfileButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					profileListener.onUserProfileRequested(video.premium);
				}
			});
		}

		/**
		 * Adds the header view to the grid at most once, however many times it is called.
		 */
		public void bind() {
			if (!bound) {
				((HeaderFooterGridView) grid).addHeaderView(view);
				bound = true;
			}
		}
	}

	/**
	 * Starts the next page once the last visible row reaches the end of the grid's items, unless
	 * paging has ended, a page is loading, or nothing has loaded yet. The first page comes from
	 * onVideoLoaded instead.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (!reachedEnd && !loading) {
				if (video != null && videos.size() > 0) {
					// For example, firstVisibleItem 6 plus 8 visible items reaches a
					// totalItemCount of 14 and triggers a load; a count of 0 never does.
					if ((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount != 0) {
						// Any unfinished earlier task is cancelled with interruption, so only the
						// new task appends results.
						if (pageTask != null && pageTask.getStatus() != AsyncTask.Status.FINISHED) {
							pageTask.cancel(true);
						}
						pageTask = new VideoPageLoader();
						pageTask.execute();
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					scrolling = false;
					break;
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
					scrolling = true;
					break;
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
					scrolling = true;
					break;
				}
			}
		}
	};

	/**
	 * The column count comes from screenWidthDp and orientation, and the first matching branch
	 * wins. An 800dp portrait screen gets 3, an 1100dp landscape screen gets 4, and a 500dp
	 * landscape screen gets 2 with a horizontal header card and no map. The default of 4 remains
	 * only for orientations that are neither portrait nor landscape above 360dp.
	 */
	private void updateColumnCount() {
		Resources resources = activity.getApplicationContext().getResources();
		int screenSize = resources.getInteger(AppResources3.IntegerIds.playlist_image_width);

		DisplayMetrics metrics = resources.getDisplayMetrics();
		float density = metrics.density;

		DisplayMetrics metrics2 = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics2);

		int pxWidth = metrics2.widthPixels;

		int columns = 4;

		// dynamic column count
		int width = getResources().getConfiguration().screenWidthDp;
		int orientation = getResources().getConfiguration().orientation;

		int staticMapVisibility = View.VISIBLE;
		if (width > 1200 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// large landscape
			columns = 5;
		} else if (width > 720 && orientation == Configuration.ORIENTATION_PORTRAIT) {
			// large portrait
			columns = 3;
		} else if (width > 1020 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 10" tab landscape
			columns = 4;
		} else if (width > 720 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 7" tab landscape
			columns = 3;
		} else if (width > 600 && width <= 720 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// large phone landscape
			columns = 3;
		} else if (width > 360 && width <= 600 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// large mobile phone
			columns = 2;
			// clickableCard and staticMapView stay null until SegmentHeader is built, hence these
			// guards.
			if (clickableCard != null) {
				clickableCard.setOrientation(LinearLayout.HORIZONTAL);
			}
			staticMapVisibility = View.GONE;
		} else if (width > 360 && width <= 720 && orientation == Configuration.ORIENTATION_PORTRAIT) {
			// mobile phone portrait
			columns = 2;
			staticMapVisibility = View.GONE;
		} else if (width <= 360) {
			// small mobile
			columns = 1;
			if (clickableCard != null) {
				clickableCard.setOrientation(LinearLayout.VERTICAL);
			}
			staticMapVisibility = View.GONE;
		}
		if (staticMapView != null) {
			staticMapView.setVisibility(staticMapVisibility);
		}

		gridView.setNumColumns(columns);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Called only when the activity handles a configuration change itself instead of being
		// recreated, so the columns follow the new width and orientation.
		updateColumnCount();
	}

}
