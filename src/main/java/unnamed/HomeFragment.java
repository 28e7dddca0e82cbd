/*
 * Builds a home screen with four lists: recommended videos, featured playlists, public playlists
 * and the latest videos, each with a loader and a count line, and the last three with a show-all
 * button. onCreateView inflates and wires the views once and sets dataPending. The next onResume
 * starts one request per list and clears the flag, so the lists load once per fragment instance.
 * Each request reports through its own callback field, which hides the loader, reveals the list
 * and fills the count. Clicks are passed to the host activity stored by onAttach.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrilia.trainingapps.helper.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unnamed.AppResources.LayoutIds;
import unnamed.AppResources.StringResources;
import unnamed.AppResources.ViewIds;
import unnamed.EndpointRegistry.EndpointType;
import unnamed.VideoListProvider.ListType;

public class HomeFragment extends Fragment {

	private Activity activity;
	private AppConfig config = AppConfig.getInstance();

	private View rootView;
	private TextView welcomeText;
	private TextView recommendedCountText;
	private LinearLayout recommendedLoader;
	private VideoListController recommendedAdapter;
	private TextView featuredCountText;
	private LinearLayout featuredLoader;
	private PlaylistListController featuredAdapter;
	private Button featuredShowAllButton;
	private TextView publicCountText;
	private LinearLayout publicLoader;
	private PlaylistListController publicAdapter;
	private Button publicShowAllButton;
	private TextView allVideosCountText;
	private LinearLayout allVideosLoader;
	private VideoListController allVideosAdapter;
	private Button allVideosShowAllButton;
	private RelativeLayout specialModeLayout;

	/**
	 * True from when the view is built until onResume has started the four requests; since
	 * rootView is kept, it is set only once per fragment instance.
	 */
	public boolean dataPending;

	/**
	 * Recommended videos: the count text comes from the size of the loaded list, so onCountLoaded
	 * is left empty. Every callback here returns at once when the fragment is detached, because
	 * results can arrive after the user has left and getString would then fail.
	 */
	private VideoListListener recommendedCallback = new VideoListListener() {
		@Override
		public void onVideosLoaded(List<MediaItem> videos) {
			if ((getActivity() == null) || (!HomeFragment.this.isAdded())) return;
			
		    recommendedLoader.setVisibility(View.GONE);
		    recommendedAdapter.show();
			recommendedAdapter.setVideos(videos);
			recommendedCountText.setText(String.format(getString(StringResources.videos_count), String.valueOf(videos.size())));
		}
		
		@Override
		public void onCountLoaded(int count) {
		}
	};
	
	/**
	 * Featured playlists: the list and its total arrive through separate calls, and the show-all
	 * button appears only once a list has arrived.
	 */
	private VideoListCallback featuredCallback = new VideoListCallback() {
		@Override
		public void onVideosLoaded(List<ApiResult> playlists) {
			if ((getActivity() == null) || (!HomeFragment.this.isAdded())) return;
			
			featuredLoader.setVisibility(View.GONE);
			featuredShowAllButton.setVisibility(View.VISIBLE);
			featuredAdapter.show();
			featuredAdapter.setPlaylists(playlists);
		}
		
		@Override
		public void onTotalCount(int count) {
			if ((getActivity() == null) || (!HomeFragment.this.isAdded())) return;
			
			featuredCountText.setText(String.format(getString(StringResources.playlists_count), String.valueOf(count)));
		}
	};
	
	/**
	 * Public playlists, filled from the request with extra filters in onResume; it behaves like
	 * featuredCallback but writes to the public views.
	 */
	private VideoListCallback publicCallback = new VideoListCallback() {
		@Override
		public void onVideosLoaded(List<ApiResult> playlists) {
			if ((getActivity() == null) || (!HomeFragment.this.isAdded())) return;
			
			publicLoader.setVisibility(View.GONE);
			publicShowAllButton.setVisibility(View.VISIBLE);
			publicAdapter.show();
			publicAdapter.setPlaylists(playlists);
		}
		
		@Override
		public void onTotalCount(int count) {
			if ((getActivity() == null) || (!HomeFragment.this.isAdded())) return;
			
			publicCountText.setText(String.format(getString(StringResources.playlists_count), String.valueOf(count)));
		}
	};
	
	/**
	 * The host activity as stored by onAttach; videoClickListener hands tapped playlists to it and
	 * does nothing while it is null.
	 */
	PlaylistsFragment.OnPlaylistSelectedListener playlistListener;
	
	/**
	 * Latest videos: unlike recommendedCallback, the count comes from onCountLoaded, so it need
	 * not match the number of items shown.
	 */
	private VideoListListener allVideosCallback = new VideoListListener() {
		@Override
		public void onVideosLoaded(List<MediaItem> videos) {
			if ((getActivity() == null) || (!HomeFragment.this.isAdded())) return;
			
		    allVideosLoader.setVisibility(View.GONE);
		    allVideosShowAllButton.setVisibility(View.VISIBLE);
		    allVideosAdapter.show();
			allVideosAdapter.setVideos(videos);
		}
		
		@Override
		public void onCountLoaded(int count) {
			if ((getActivity() == null) || (!HomeFragment.this.isAdded())) return;
			
			allVideosCountText.setText(String.format(getString(StringResources.videos_count), String.valueOf(count)));
		}
	};
	
	/**
	 * Given to both playlist list controllers.
	 */
	private PlaylistClickListener videoClickListener = new PlaylistClickListener() {
		@Override
		public void onClick(ApiResult data) {
			if (playlistListener != null) playlistListener.onPlaylistSelected(data);
		}
	};
	
	/**
	 * Given to both video list controllers; each action is forwarded to the host activity, which
	 * must be a MainActivity or the cast throws ClassCastException. onClick plays the video with
	 * false as the second argument.
	 */
	private OnVideoActionListener playlistClickListener = new OnVideoActionListener() {
		@Override
		public void onClick(MediaItem video) {
			((MainActivity) activity).playVideo(video, false);
		}

		@Override
		public void onShowProfile(String userId) {
			((MainActivity) activity).openUserProfile(userId);
		}

		@Override
		public void onShowSegments(String userId) {
			((MainActivity) activity).onShowProfile(userId);
		}

		@Override
		public void onVideoExpanded(int pos) {
			((MainActivity) activity).onStravaSegmentSelected(pos);
		}
	};
	
	
    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates; later calls return the cached rootView with its adapters
		// and listeners intact and leave dataPending alone.
		if (rootView == null) {
	        rootView = inflater.inflate(LayoutIds.fragment_homepage, container, false);
	        
	        welcomeText = (TextView) rootView.findViewById(ViewIds.tvWelcome);
	        
	        recommendedCountText = (TextView) rootView.findViewById(ViewIds.tvRecommendedVideosCount);
	        recommendedLoader = (LinearLayout) rootView.findViewById(ViewIds.llRecommendedVideosLoader);
	        recommendedAdapter = new VideoListController(getActivity(), 
	        		(RecyclerView) rootView.findViewById(ViewIds.rvRecommendedVideos), playlistClickListener);

	        featuredCountText = (TextView) rootView.findViewById(ViewIds.tvFeaturedCount);
	        featuredLoader = (LinearLayout) rootView.findViewById(ViewIds.llFeaturedLoader);
	        featuredAdapter = new PlaylistListController(getActivity(), 
	        		(RecyclerView) rootView.findViewById(ViewIds.rvFeatured), videoClickListener);
	        featuredShowAllButton = (Button) rootView.findViewById(ViewIds.btFeaturedShowAll);
	        featuredShowAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the full featured list as PlaylistsFragment with only the list type
					// and no query parameters.
					Bundle args = new Bundle();
					args.putSerializable("VideoListType", ListType.PLAYLISTS);
					((MainActivity) activity).showFragment(PlaylistsFragment.class, args, null, false);
				}
			});
	        
	        
	        publicCountText = (TextView) rootView.findViewById(ViewIds.tvPublicPlaylistsCount);
	        publicLoader = (LinearLayout) rootView.findViewById(ViewIds.llPublicPlaylistsLoader);
	        publicAdapter = new PlaylistListController(getActivity(), 
	        		(RecyclerView) rootView.findViewById(ViewIds.rvPublicPlaylists), videoClickListener);
	        publicShowAllButton = (Button) rootView.findViewById(ViewIds.btPublicShowAll);
	        publicShowAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The public list adds playlist_type 1 and query parameters for the first page
					// of 20 items, offset 0.
					Bundle args = new Bundle();
					args.putSerializable("VideoListType", ListType.PLAYLISTS);
					args.putInt("playlist_type", 1);
					
    				List<NameValuePair> params = new ArrayList<NameValuePair>();
    				params.add(new BasicNameValuePair("offset", "0"));
    				params.add(new BasicNameValuePair("limit", "20"));
    				
					((MainActivity) activity).showFragment(PlaylistsFragment.class, args, params, false);
				}
			});
	        

	        allVideosCountText = (TextView) rootView.findViewById(ViewIds.tvAllVideosCount);
	        allVideosLoader = (LinearLayout) rootView.findViewById(ViewIds.llAllVideosLoader);
	        allVideosAdapter = new VideoListController(getActivity(), 
	        		(RecyclerView) rootView.findViewById(ViewIds.rvAllVideos), playlistClickListener);
	        allVideosShowAllButton = (Button) rootView.findViewById(ViewIds.btAllVideosShowAll);
	        allVideosShowAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens VideoListFragment for all videos, without parameters.
					Bundle args = new Bundle();
					args.putSerializable("VideoListType", ListType.ALL_VIDEOS);
					((MainActivity) activity).showFragment(VideoListFragment.class, args, null, false);
				}
			});

	        // Special interval modes for some app flavors
	        if (config.tilesUrl.equals("kettmaps") || config.tilesUrl.equals("btwinTraining") || config.tilesUrl.equals("trainer")) {
	        	// Runs only for the three tilesUrl values tested above; if the layout has no
	        	// special-modes block, none of it is set up.
	        	LinearLayout specialModesLayout = (LinearLayout) rootView.findViewById(ViewIds.llSpecialModes);
		        if (specialModesLayout != null) {
		        	specialModesLayout.setVisibility(View.VISIBLE);
			        
			        ImageView specialModeBanner = null;
			        // Banner depends on the app flavor
			        if (config.tilesUrl.equals("kettmaps")) {
			        	specialModeBanner = (ImageView) rootView.findViewById(ViewIds.ivSpecialModeIntervalBannerKettler);
			        } 
					else if (config.tilesUrl.equals("btwinTraining") || config.tilesUrl.equals("trainer")) {
			        	specialModeBanner = (ImageView) rootView.findViewById(ViewIds.ivSpecialModeIntervalBannerBtwin);
			        }
			        
			        if (specialModeBanner != null) {
			        	specialModeBanner.setVisibility(View.VISIBLE);
			        }
			        
			        specialModeLayout = (RelativeLayout) rootView.findViewById(ViewIds.rlSpecialModeInterval);
			        specialModeLayout.setOnClickListener(new View.OnClickListener() {
			        	
						@Override
						public void onClick(View v) {
							Bundle args = new Bundle();
							args.putSerializable("TrainingModeListType", EndpointType.INTERVAL);
							((MainActivity) activity).showFragment(TrainingModeListFragment.class, args, null, false);
						}
					});
		        }        
	        }
		    
			// Tells the next onResume to start loading.
			dataPending = true;
		}
		
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for the click handlers, which cast it to MainActivity.
        this.activity = activity;
		try {
            // Saving reference to main activity for callbacks
			playlistListener = (PlaylistsFragment.OnPlaylistSelectedListener) this.activity;
			
		} catch (ClassCastException e) {
			// Rethrows with a message naming the host, so attaching to an activity without the
			// listener interface fails at once rather than on a later click.
			throw new ClassCastException(activity.toString() + " must implement OnVideoPlaylistsSelectedListener");
		}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
		getActivity().setTitle(getString(StringResources.app_name));

		// Each request reports to the callback of its own section.
		if (dataPending) {
			new VideoListLoader(getActivity(), "video/recommended", "forUser", this.recommendedCallback, null).execute();

			List<NameValuePair> featuredParams = new ArrayList<NameValuePair>();
			featuredParams.add(new BasicNameValuePair("offset", "0"));
			featuredParams.add(new BasicNameValuePair("limit", "20"));
			// Featured playlists, first page of 20.
			new VideoListTask(getActivity(), "playlist/list", this.featuredCallback, featuredParams).execute();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("offset", "0"));
			params.add(new BasicNameValuePair("limit", "20"));
			// Public playlists: same first page plus filters for public playlists with an image,
			// ordered by date.
			params.add(new BasicNameValuePair("applicationId", "YOUR_APPLICATION_ID"));
			params.add(new BasicNameValuePair("forcePublic", "1"));
			params.add(new BasicNameValuePair("hasImg", "1"));
			params.add(new BasicNameValuePair("order", "date"));
			// types joins sports with |; the "trainer" value asks for cycling only, and any other
			// value asks for cycling, rowing and running.
			String types =
					config.tilesUrl.equals("trainer")
							? "cycling"
							: "cycling" + "|rowing|running";
			
			params.add(new BasicNameValuePair("types", types));
			new VideoListTask(getActivity(), "playlist/list", this.publicCallback, params).execute();
			
			new VideoListLoader(getActivity(), "video/list", "latest", this.allVideosCallback, null).execute();
			
			// Welcome text
			UserManager session = UserManager.getInstance();
	        if (session.isLoggedIn()) {
		    	String welcomeMsg = String.format(getResources().getString(StringResources.welcome_user), "\r\n" + session.userName);
		    	this.setWelcomeText(welcomeMsg);
	        }
	        
			// Cleared after all requests start, so later resumes only reset the title.
			dataPending = false;
		}
    }
    
	/**
	 * Ignores the call when the view has not been built yet or the text is null.
	 */
	public final void setWelcomeText(String welcomeStr) {
		if ((this.welcomeText != null) && (welcomeStr != null)) {
			this.welcomeText.setText(welcomeStr);
		}
	}
}
