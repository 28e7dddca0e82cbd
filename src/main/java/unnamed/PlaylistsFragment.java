/*
 * Shows playlists from an API in a grid and hands a tapped playlist to the host activity, loading
 * pages with an AsyncTask. onAttach stores the activity and its OnPlaylistSelectedListener, and
 * onCreateView finds the views and sets the column count. onActivityCreated then reads the list
 * type and playlist_type from the arguments, creates the adapter over the shared playlists list
 * and starts the first load. PlaylistLoadTask builds request parameters from offset and
 * playlistType, then on the UI thread appends parsed ApiResult items, fills totalCount and the
 * title, sets endReached and advances offset. For non-zero playlist types the scroll listener
 * requests further pages, and the retry button reloads from the start.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalrilia.trainingapps.helper.MainActivity;
import com.jalrilia.trainingapps.helper.ui.HeaderFooterGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistsFragment extends Fragment {
	Activity activity;
    private HeaderFooterGridView gridView;
	OnPlaylistSelectedListener listener;
    private ApiClient apiClient = ApiClient.getInstance();
	LinearLayout emptyLayout;
    LinearLayout emptyPlaylistLayout;
    LinearLayout errorLayout;
	/**
	 * True from onPreExecute until onPostExecute or onCancelled; while set, reaching the bottom of
	 * the grid starts no new page.
	 */
	private boolean loading;
	/**
	 * Set once the loaded count reaches totalCount or a page comes back empty; after that the
	 * scroll listener stops loading.
	 */
	private boolean endReached;
	private boolean scrolling;
	private Button retryButton;
	VideoListProvider.ListType listType;
	/**
	 * The same list object is given to the adapter, so appending here and calling
	 * notifyDataSetChanged updates the grid; grid positions index it directly.
	 */
	List<ApiResult> playlists = new ArrayList<ApiResult>();
	private PlaylistAdapter playlistAdapter;
	VideoListProvider videoListHelper;
	LoadingFooter loadingFooter;
	PlaylistLoadTask loadTask;
	/**
	 * Element 0 is the endpoint that each load task requests.
	 */
	String[] listConfig;
	/**
	 * Zero means no page has arrived yet; the first non-null response fills it from
	 * apiClient.totalRows and builds the title.
	 */
	int totalCount = 0;
    /**
     * 0 selects the plain list, 1 public playlists and 2 the user's playlists; it chooses the menu
     * item, title, empty view, paging and request parameters.
     */
    private int playlistType = 0;
    private int defaultImageWidth = 0;
    private int defaultImageHeight = 0;
	private String title;
    private Resources resources;
    private AppConfig userSettings = AppConfig.getInstance();
	/**
	 * Added to every request before the paging parameters.
	 */
	public List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
    private UserManager userManager = UserManager.getInstance();
    private SubscriptionManager subscriptionState = SubscriptionManager.getInstance();
    private RelativeLayout containerLayout;
    private Context context;
	/**
	 * Grows by 24 after each non-null response, matching the "limit" parameter, so the third page
	 * is requested with offset 48.
	 */
	int offset = 0;
	private int firstVisiblePosition;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ApiResult playlist = PlaylistsFragment.this.playlists.get(position);
            PlaylistsFragment.this.listener.onPlaylistSelected(playlist);
        }
    };
    /**
     * When true, the adapter selects the first row it renders whose source is "free", then clears
     * the flag so this happens once.
     */
    public boolean autoSelectFree = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(AppResources2.LayoutIds.fragment_video_playlists, container, false);
        context = getActivity();
		gridView = view.findViewById(AppResources2.ViewIds.grid_view_list);
        resources = activity.getApplicationContext().getResources();
        defaultImageWidth = resources.getInteger(AppResources2.IntegerIds.playlist_default_image_width);
        defaultImageHeight = resources.getInteger(AppResources2.IntegerIds.playlist_default_image_height);
        updateColumns();
        containerLayout = view.findViewById(AppResources2.ViewIds.layout_container);
        containerLayout.setBackgroundColor(getResources().getColor(AppResources2.ColorIds.primaryColor));
        gridView.setOnItemClickListener(itemClickListener);
		emptyLayout = view.findViewById(AppResources2.ViewIds.empty);
        emptyPlaylistLayout = view.findViewById(AppResources2.ViewIds.llEmptyPlaylist);
        errorLayout = view.findViewById(AppResources2.ViewIds.error);
		retryButton = view.findViewById(AppResources2.ViewIds.retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					VideoListProvider.ListType type = PlaylistsFragment.this.listType;
					PlaylistsFragment.this.emptyLayout.setVisibility(View.GONE);
                    PlaylistsFragment.this.emptyPlaylistLayout.setVisibility(View.GONE);
					PlaylistsFragment.this.errorLayout.setVisibility(View.GONE);
					PlaylistsFragment.this.listType = type;
					// Retrying resets paging so the list is fetched again from offset 0; clearing
					// playlists also empties the adapter, which holds the same list.
					PlaylistsFragment.this.offset = 0;
					PlaylistsFragment.this.totalCount = 0;
					PlaylistsFragment.this.playlists.clear();
					
					// Hiding before showing leaves one footer attached whatever its previous
					// state.
					PlaylistsFragment.this.loadingFooter.hide();
					PlaylistsFragment.this.loadingFooter.show();
					PlaylistsFragment.this.activity.setTitle(PlaylistsFragment.this.getString(AppResources2.StringIds.loading));
					
					String[] config = videoListHelper.getListConfig(type);
					PlaylistsFragment.this.listConfig = config;
					PlaylistsFragment.this.totalCount = 0;
					// an AsyncTask can only run once, so start a fresh one
					PlaylistsFragment.this.loadTask = new PlaylistLoadTask();
					// An AsyncTask can execute only once, so a new instance is needed for each
					// load.
					PlaylistsFragment.this.loadTask.execute(new Void[]{});
				}
			});

		return view;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(loadTask != null){
            // With cancel(false) a running doInBackground completes, but onCancelled runs instead
            // of onPostExecute, so no views are touched after the view is gone.
            loadTask.cancel(false);
        }
    }

    @Override
	public void onResume() {
		super.onResume();

		if(activity instanceof MainActivity){
			((MainActivity) activity).setHomeAsUp(false);
            // Highlights the menu entry for the playlist type; any other value falls back to the
            // general playlist entry.
            if(playlistType == 1){
                ((MainActivity)activity).selectMenuById(AppResources2.ViewIds.tvPublicPlaylists);
            }else if(playlistType == 2){
                ((MainActivity)activity).selectMenuById(AppResources2.ViewIds.tvUserPlaylists);
            }else{
                ((MainActivity)activity).selectMenuById(AppResources2.ViewIds.video_playlist_list);
            }
		}

		// The title is only set once a first page has produced one; until then the "loading" title
		// from a retry, or none, remains.
		if (title != null && !title.equals("")) {
			activity.setTitle(title);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		try {
			// The cast fails when the host does not implement OnPlaylistSelectedListener; the
			// exception is rethrown with the activity's description in the message.
			listener = (OnPlaylistSelectedListener) activity;
			videoListHelper = new VideoListProvider(activity);
		}catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnVideoPlaylistsSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set type to display from args
		Bundle extras = getArguments();
		// The arguments must hold "VideoListType"; "playlist_type" reads as 0 when absent.
		listType = (VideoListProvider.ListType) extras.getSerializable("VideoListType");
        playlistType = extras.getInt("playlist_type");
		listConfig = videoListHelper.getListConfig(listType);

		loadingFooter = new LoadingFooter(activity, gridView);
		// When the fragment instance is kept and its view recreated, playlists already holds
		// items, so no footer is shown and no reload starts; the new adapter reuses the list.
		if (playlists.size() == 0) {
			loadingFooter.show();
		}
		playlistAdapter = new PlaylistAdapter(activity, AppResources2.LayoutIds.playlist_list_row, playlists);
		gridView.setAdapter(playlistAdapter);

		if (playlists.size() == 0) {
			// load playlists from API
			loadTask = new PlaylistLoadTask();
			loadTask.execute(new Void[]{});
		}
        // Only types 1 and 2 page on scroll; type 0 is fetched with a single request that has no
        // offset or limit.
        if(playlistType != 0) {
            gridView.setOnScrollListener(scrollListener);
        }
	}

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Loads the next page once the last item is visible, the end has not been reached and the
        // grid is not empty. While a page is loading, further calls at the bottom are ignored.
        // offset only advances in onPostExecute, which a cancelled task skips, so a replacement
        // requests the same page.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            if (!PlaylistsFragment.this.endReached && !PlaylistsFragment.this.loading
                    && (firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount != 0) {
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // The unfinished task is cancelled before its replacement starts, so no two
                    // tasks append to playlists together.
                    loadTask.cancel(true);
                }
                loadTask = new PlaylistLoadTask();
                loadTask.execute(new Void[]{});
            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    scrolling = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    scrolling = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    scrolling = true;
                    break;
            }

        }
    };

    /**
     * Picks columns from the current width in dp and orientation: 1300dp landscape gives 6, 800dp
     * landscape 5, 800dp portrait 4, 650dp landscape 5, 650dp portrait or 500dp landscape 3, and
     * 360dp or less 2. Above 360dp, any orientation other than portrait or landscape falls through
     * to 4.
     */
    private void updateColumns(){
        int realPixels = resources.getInteger(AppResources2.IntegerIds.playlist_image_width);
        float screenDensity = resources.getDisplayMetrics().density;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int smallestWidth = getResources().getConfiguration().screenWidthDp;
        int orientation = getResources().getConfiguration().orientation;
        int columns;
        if(smallestWidth > 1200 && orientation == Configuration.ORIENTATION_LANDSCAPE){
            columns = 6;
        }else if(smallestWidth > 720  && orientation == Configuration.ORIENTATION_PORTRAIT){
            columns = 4;
        }else if(smallestWidth > 720  && orientation == Configuration.ORIENTATION_LANDSCAPE){
            columns = 5;
        }else if(smallestWidth > 600 && smallestWidth <= 720 && orientation == Configuration.ORIENTATION_LANDSCAPE){
            columns = 5;
        }else if( (smallestWidth > 360 && smallestWidth <= 600 && orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                (smallestWidth > 360 && smallestWidth <= 720 && orientation == Configuration.ORIENTATION_PORTRAIT) ){
            columns = 3;
        }else if(smallestWidth <= 360){
            columns = 2;
        }else {
            columns = 4;
        }
        gridView.setNumColumns(columns);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The first visible item is recorded before the column count changes so the grid can
        // scroll back to it after redrawing.
        firstVisiblePosition = gridView.getFirstVisiblePosition();
        updateColumns();
        gridView.invalidateViews();
        gridView.smoothScrollToPosition(firstVisiblePosition);
    }

    public final void refresh(){
        gridView.invalidateViews();
        // Setting the adapter again makes the grid rebuild every row from playlists.
        gridView.setAdapter(playlistAdapter);
    }

	public interface OnPlaylistSelectedListener {
		public void onPlaylistSelected(ApiResult playlist);
		public void onPlaylistOpened(ApiResult playlist);
	}

	/**
	 * Each instance runs once; doInBackground performs the request off the UI thread, and
	 * onPostExecute applies the result on the UI thread.
	 */
	final class PlaylistLoadTask extends AsyncTask
	{
		@Override
		protected void onPreExecute() {
			loading = true;
			loadingFooter.show();
		};

		@Override
		protected void onCancelled() {
			// Clearing loading lets the next scroll start a page; offset is unchanged, so that
			// page is requested again.
			loading = false;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			HashMap<String, String> headers = new HashMap<String, String>();
            // Every request carries the current access token in the Authorization header.
            headers.put("Authorization", "User " + userManager.accessToken);
			nameValuePairs.addAll(extraParams);
            // Paging parameters are sent only for non-zero types; type 1 also filters to public
            // playlists with images, ordered by name.
            if(playlistType != 0){
                nameValuePairs.add(new BasicNameValuePair("offset", String.valueOf(offset)));
                nameValuePairs.add(new BasicNameValuePair("limit", "24"));
                if(playlistType == 1){
                    nameValuePairs.add(new BasicNameValuePair("applicationId", "48"));
                    nameValuePairs.add(new BasicNameValuePair("forcePublic", "1"));
                    nameValuePairs.add(new BasicNameValuePair("hasImg", "1"));
                    nameValuePairs.add(new BasicNameValuePair("order", "name"));
                    StringBuilder types = new StringBuilder();
                    types.append("cycling");
                    // The types value is "cycling", extended to "cycling|rowing|running" unless
                    // tilesUrl equals "trainer".
                    if(!userSettings.tilesUrl.equals("trainer")){
                        types.append("|rowing|running");
                    }
                    nameValuePairs.add(new BasicNameValuePair("types", types.toString()));
                }
            }
            nameValuePairs.add(new BasicNameValuePair("lang", context.getResources().getString(AppResources2.StringIds.swarm_lang)));
			// A null result from the request is treated as a failed load in onPostExecute.
			Object result = (JSONArray) apiClient.request(listConfig[0], nameValuePairs, headers);
			
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			JSONArray response = (JSONArray) result;
			loading = false;

			if (response != null) {
				// Only the first successful page sets totalCount and the title; for example, a
				// total of 57 public playlists gives the public_playlists string followed by " -
				// 57".
				if (totalCount == 0) {
					totalCount = apiClient.totalRows;
                    if(playlistType == 0) {
                        title = getString(AppResources2.StringIds.playlist_list_title);
                    }else if(playlistType == 1) {
                        title = getString(AppResources2.StringIds.public_playlists) + " - " + totalCount;
                    }else if(playlistType == 2) {
                        title = getString(AppResources2.StringIds.my_playlists) + " - " + totalCount;
                    }
					activity.setTitle(title);
				}
				if (response.length() > 0) {
					try {
						// Fields from each JSON object go into the builder, and after build the
						// item's title, subtitle, message and httpCode are overwritten with image
						// URLs, the avatar URL and progress, which the adapter reads as thumbnail,
						// avatar and progress.
						for (int i = 0; i < response.length(); i++) {
                            JSONObject object = response.getJSONObject(i);
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("playlist is ").append(object.toString());
                            ApiResult.ApiResultBuilder builder = new ApiResult.ApiResultBuilder();
                            builder.payload = object;
                            builder.context = activity;
                            ApiResult.ApiResultBuilder basics = builder.setStatusDetails(object.getInt("videoCount"),
                                               object.getString("id"),
                                               object.getString("name"),
                                               object.getString("userName"));
                            basics.reason = object.getString("description");
                            basics.title = object.getString("type");
                            ApiResult item = basics.build();
                            item.title = object.getJSONObject("image").getString("512x512");
                            item.subtitle = object.getJSONObject("image").getString("1024x256");
                            if(!object.isNull("userAvatars")) {
                                item.message = object.getJSONObject("userAvatars").getString("big");
                            }
                            if(!object.isNull("progress")){
                                item.httpCode = object.getInt("progress");
                            }
							playlists.add(item);
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
					
					// check if we've reached the end of this category
					if (playlists.size() >= totalCount) {
						endReached = true;
					}
				}else {
					// no more results, so hide loading footer
					endReached = true;
					loadingFooter.hide();
				}
				
				// show the empty view when there are no playlists
				if (playlists.size() == 0) {
                    if(playlistType == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }else{
                        emptyPlaylistLayout.setVisibility(View.VISIBLE);
                    }
				}
				
				// notify adapter about dataset change
                playlistAdapter.notifyDataSetChanged();
				// The offset advances even when the page was empty or failed to parse.
				offset += 24;

				// hide loading footer
				loadingFooter.hide();
			}else {
                // On a failed request the toast always appears, but the error layout with its
                // retry button is shown only when nothing has been loaded yet.
                Toast.makeText(activity, getString(AppResources2.StringIds.unable_load_video_list), Toast.LENGTH_LONG).show();
                loadingFooter.hide();
                if (playlists.size() == 0) {
                    errorLayout.setVisibility(View.VISIBLE);
                }
			}
		}
	}

	/**
	 * Keeps the loading view attached as a grid footer at most once; the shown flag makes repeated
	 * show or hide calls do nothing.
	 */
	final class LoadingFooter {
		private View view = null;
		private GridView grid = null;
		private boolean shown = false;

		public LoadingFooter(Context context, HeaderFooterGridView grid) {
			this.view = LayoutInflater.from(context).inflate(AppResources2.LayoutIds.video_list_loading, null);
			this.grid = grid;
		}

		public void show() {
			if (!this.shown) {
				((HeaderFooterGridView) grid).addFooterView(this.view);
				shown = true;
			}
		}

		public void hide() {
			if (this.view != null && shown) {
				((HeaderFooterGridView) grid).removeFooterView(this.view);
				shown = false;
			}
		}
	}
    /**
     * Renders playlist cards from the fragment's playlists list, which is the same list passed to
     * the constructor.
     */
    public final class PlaylistAdapter extends ArrayAdapter<ApiResult> {

        int resourceId;
        List<ApiResult> items = new ArrayList<ApiResult>();
        LayoutInflater inflater;
        Context context;

        public PlaylistAdapter(Context context, int layoutId, List<ApiResult> items) {
            super(context, layoutId, items);
            this.resourceId = layoutId;
            this.context = context;
            this.items = items;

            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaylistViewHolder holder;
            // A card layout is inflated and its views looked up only when the grid has no view to
            // recycle; recycled views carry their holder in the tag.
            if(convertView == null)
            {
                holder = new PlaylistViewHolder();
                convertView = inflater.inflate(AppResources2.LayoutIds.playlist_list_card, null);
                holder.progressLayout = convertView.findViewById(AppResources2.ViewIds.rlPlaylistProgress);
                holder.gauge = convertView.findViewById(AppResources2.ViewIds.cgPlaylistProgress);
                holder.progressText = convertView.findViewById(AppResources2.ViewIds.tvPlaylistProgress);
                holder.completeLayout = convertView.findViewById(AppResources2.ViewIds.llPlaylistComplete);
                holder.thumbnail = convertView.findViewById(AppResources2.ViewIds.ivPlaylistThumbnail);
                holder.videosCount = convertView.findViewById(AppResources2.ViewIds.tvPlaylistVideosCount);
                holder.avatar = convertView.findViewById(AppResources2.ViewIds.ivPlaylistAvatar);
                holder.username = convertView.findViewById(AppResources2.ViewIds.tvPlaylistUsername);
                holder.title = convertView.findViewById(AppResources2.ViewIds.tvPlaylistTitle);
                convertView.setTag(holder);

            }
            else
            {
                holder = (PlaylistViewHolder) convertView.getTag();
            }

            final ApiResult rowData = playlists.get(position);

            // Selecting a free playlist happens while its row is drawn, so it waits until that row
            // is rendered.
            if(autoSelectFree && rowData.source.equals("free")){
                PlaylistsFragment.this.listener.onPlaylistSelected(rowData);
                autoSelectFree = false;
            }
            // Both overlays are hidden first because a recycled view keeps its previous
            // visibility; progress of 100 or more shows the complete mark, 45 shows the gauge with
            // "45%", and 0 shows neither.
            holder.completeLayout.setVisibility(View.GONE);
            holder.progressLayout.setVisibility(View.GONE);
            int progress = rowData.httpCode;
            if(progress >= 100){
                holder.completeLayout.setVisibility(View.VISIBLE);
            }else {
                if (progress > 0) {
                    holder.gauge.setOptions(PlaylistsFragment.this.context.getApplicationContext(), 10, AppResources2.ColorIds.playlistProgressTransparent, "ROUND", 135, 270, 0, 100, 0, AppResources2.ColorIds.playlistProgress, AppResources2.ColorIds.playlistProgress, 0, android.R.color.white, 0, true, true);
                    holder.gauge.setValue(progress);
                    // Locale.US keeps the percentage in ASCII digits whatever the device language.
                    holder.progressText.setText(String.format(Locale.US, "%d%%", progress));
                    holder.progressLayout.setVisibility(View.VISIBLE);
                }
            }

            // The item's title field holds the 512x512 image URL set in onPostExecute; a
            // placeholder shows until it loads.
            ImageLoader.with(PlaylistsFragment.this.context).load(rowData.title).placeholder(AppResources2.DrawableIds.playlist_noimage_512).into(holder.thumbnail, null);

            holder.videosCount.setText(String.valueOf(rowData.status));
            // Without an avatar URL, the default avatar drawable is shown instead, in both cases
            // cropped to a circle and resized to 72x72.
            if(rowData.message != null){
                ImageLoader.with(PlaylistsFragment.this.context).load(rowData.message).transform(new CircleTransformation()).placeholder(AppResources2.DrawableIds.video_list_default_avatar_card).resize(72,72).into( holder.avatar, null);
            }else{
                ImageLoader.with(PlaylistsFragment.this.context).load(AppResources2.DrawableIds.user_avatar_default).transform(new CircleTransformation()).placeholder(AppResources2.DrawableIds.video_list_default_avatar_card).resize(72,72).into(holder.avatar, null);
            }


            holder.username.setText(rowData.detail);
            holder.title.setText(rowData.text);
            return convertView;
        }
    }
}
