/*
 * Builds, once per activity, a table from ListType to the three strings that getListConfig
 * returns. Index 0 holds the API path, index 1 the type parameter and index 2 the localized title.
 */
package unnamed;

import android.app.Activity;

import java.util.HashMap;

/**
 * For each kind of video list: the request path, the "type" value it sends and the list's title.
 */
public final class VideoListProvider {
	private HashMap<ListType, String[]> lists = new HashMap<ListType, String[]>();

	public VideoListProvider(Activity activity) {
		lists.put(ListType.ALL_VIDEOS, new String[]{"video/list", "all", activity.getString(R.string.video_list_all)});
		lists.put(ListType.MY_VIDEOS, new String[]{"video/list", "user", activity.getString(R.string.video_list_user)});
		// PLAYLISTS and PLAYLIST both send an empty type and share the playlists title, but use
		// different paths.
		lists.put(ListType.PLAYLISTS, new String[]{"playlist/list", "", activity.getString(R.string.video_list_playlists)});
		lists.put(ListType.PLAYLIST, new String[]{"video/list", "", activity.getString(R.string.video_list_playlists)});
		lists.put(ListType.SEGMENT, new String[]{"video/list", "segment", activity.getString(R.string.video_list_segments)});
		lists.put(ListType.SEARCH, new String[]{"search/result", "text", activity.getString(R.string.video_list_search)});
		lists.put(ListType.MAP, new String[]{"search/result", "location", activity.getString(R.string.menu_video_map)});
	}

	public final String[] getListConfig(ListType listType) {
		// Returns null for a type the constructor did not put in; every current ListType is put.
		return lists.get(listType);
	}

	public enum ListType {
		ALL_VIDEOS, MY_VIDEOS, PLAYLISTS, PLAYLIST, SEGMENT, SEARCH, MAP
	}
}
