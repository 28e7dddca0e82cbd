/*
 * Holds app-wide settings in one lazily created instance whose public mutable fields callers read
 * and write directly. Most numeric fields start at -1 and references at null, meaning not yet set.
 * setRegion can switch distance units to non-metric. loadMapPreferences reads the map provider
 * choice through the stored context, and two helpers build store links from packageName.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

public final class AppConfig {
	/**
	 * Created by the first getInstance call and then returned on every later call.
	 */
	private static AppConfig instance;

	/**
	 * A weak reference does not keep the context alive, so get() can return null once it is
	 * collected; loadMapPreferences dereferences it without checking.
	 */
	public WeakReference<Context> contextRef = null;
	public Environment2 environment = Environment2.PROD;
	public String baseUrl = null;
	public String mapsKey = null;
	public int mapZoom = -1;
	public int mapType = 0;
	public int tileSize = -1;
	public int centerLat = -1;
	public int centerLng = -1;
	public int pinX = -1;
	public int pinY = -1;
	public int minZoom = -1;
	public int maxZoom = -1;
	public int defaultZoom = -1;
	public int viewCount = -1;
	public String locale = "";
	public String packageName = "";
	public int versionCode = -1;
	public boolean useOsm = true;
	public int[] routeColors = null;
	public int[] heightColors = null;
	public String tilesUrl = null;
	public String searchUrl = null;
	public boolean offlineMode = false;
	public String styleUrl = null;
	public String satelliteUrl = null;
	public String traceUrl = null;
	public int retryCount = 0;
	public int[] colorPalette;
	private int highlightColor = -65536;
	private String region = null;
	public boolean debugMode = false;
	public boolean metricUnits = true;
	public String[] supportedLanguages = null;
	public ErrorCallback errorListener = null;
	public SymbolOffsets requestOptions = new SymbolOffsets();
	public int lastFetchId = -1;
	public int lastCacheId = -1;
	public boolean pendingUpdate = false;
	public String lastError = null;
	public String accessToken;
	public String refreshToken;
	public boolean showTutorial;
	public String appKey = null;
	public String appSecret = null;
	public boolean checkSubscriptionList = false;
	/**
	 * Created with the config, so callers can set the user name without a null check.
	 */
	public SessionUser userSession = new SessionUser();

	private AppConfig() {
	}

	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}

		return instance;
	}

	/**
	 * Only an exact "United States" match changes the units. Any other value, including null,
	 * leaves metricUnits as it was, so this method never turns metric back on.
	 */
	public final void setRegion(String region) {
		this.region = region;

		if (this.region != null && this.region.equals("United States")) {
			this.metricUnits = false;
		}


	}

	public final void loadMapPreferences() {
		new StringBuilder("fetching map with context ").append(contextRef.get());
		// Uses the application context's default preferences. A missing "use_osm" key gives false,
		// which overrides the field's initial true.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.contextRef.get().getApplicationContext());
		this.useOsm = prefs.getBoolean("use_osm", false);
	}

	/**
	 * The signed-in user's name, kept for reports.
	 */
	public static final class SessionUser {
		public String userName;

		public final void setUserName(String userName) {
			this.userName = userName;
		}
	}

	public enum Environment2 {
		/**
		 * DEV and PREPROD carry the same prefix, so both resolve to the same API prefix.
		 */
		DEV("preprod"),
		PREPROD("preprod"),
		PROD("prod");
		public String apiPrefix = null;

		Environment2(String apiPrefix) {
			this.apiPrefix = apiPrefix;
		}
	}

	/**
	 * With the default empty packageName, the id parameter is left empty.
	 */
	public final String marketUrl() {
		return "market://details?id=" + packageName;
	}

	public final String playStoreUrl() {
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}
}
