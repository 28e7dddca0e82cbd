/*
 * Sets up the app at start and fills the shared AppConfig singleton that the rest of the app
 * reads. onCreate sends the log and the sensor data series to files in the app's folder.
 * initConfig copies the flavor's strings, ids and colours into AppConfig. initApiPaths then
 * derives the API client's address and the page addresses from the baseUrl that initConfig stored,
 * so it must run after initConfig. The remaining getters answer feature and map questions from
 * fixed values or from AppConfig.
 */
package com.jalrilia.api.helper;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.TypedValue;

import java.io.File;
import java.lang.ref.WeakReference;

import unnamed.ApiClient;
import unnamed.AppConfig;
import unnamed.AppEnvironment;
import unnamed.DataLogger;
import unnamed.FileLogger;
import unnamed.Logger;
import unnamed.R;

/**
 * The app's Application: fills the shared AppConfig from the app's settings and points the API
 * client at the backend address they name.
 */
public class JalriliaApplication extends Application {

    private String authCode;

    @Override
    public void onCreate() {
        super.onCreate();
        // The log and the sensor data series are written to files in the app's own folder.
        Logger.setSink(new FileLogger(new File(getFilesDir(), "logs"), "app", 1f, 10));
        DataLogger.setDirectory(new File(getFilesDir(), "data"));
    }

    /**
     * Loads the feature (flavor) settings into AppConfig. tilesUrl holds the feature name and
     * tileSize the splash drawable; see the readers of each field.
     */
    public void initConfig() {
        // AppConfig is a singleton, so every screen sees the values written here.
        AppConfig settings = AppConfig.getInstance();
        // The weak reference lets the config reach a Context without keeping it alive.
        settings.contextRef = new WeakReference<>(getApplicationContext());
        settings.tilesUrl = getString(R.string.feature_name);
        settings.tileSize = R.drawable.splash_logo;
        settings.appKey = getString(R.string.app_key);
        settings.appSecret = getString(R.string.app_secret);
        settings.packageName = getPackageName();
        settings.debugMode = AppEnvironment.isDebuggable(this);
        settings.supportedLanguages = new String[]{"cycling", "rowing", "running"};
        // Every equipment model id the app knows.
        settings.routeColors = new int[64];
        // Each entry equals its index, so the array holds the ids 0 through 63.
        for (int i = 0; i < settings.routeColors.length; i++) {
            settings.routeColors[i] = i;
        }
        // Colours of the filter drawer and count button (minZoom) and of profile rows (maxZoom).
        settings.minZoom = 0xff1e5aa8;
        settings.maxZoom = 0xffe8eef6;
        // Chart label size: 12sp in pixels.
        settings.viewCount = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        settings.baseUrl = getString(R.string.api_base_url);
    }

    /**
     * Points the API client and the sign-in, sign-out and help pages at the configured backend.
     */
    public void initApiPaths() {
        // Reads baseUrl, which only initConfig sets, so initConfig has to have run first.
        AppConfig settings = AppConfig.getInstance();
        ApiClient.getInstance().baseUrl = settings.baseUrl;
        // For a baseUrl of B the three pages are B/login, B/logout and B/help, joined with no
        // check for a trailing slash on B.
        settings.styleUrl = settings.baseUrl + "/login";
        settings.satelliteUrl = settings.baseUrl + "/logout";
        settings.traceUrl = settings.baseUrl + "/help";
    }

    /**
     * The manifest's versionName, or "" when it can't be read.
     */
    public String getAppVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // versionName may be unset in the manifest, so null is turned into "" like the
            // not-found case.
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Segment and Strava buttons belong to the premium apps; this one is.
     */
    public boolean isSegmentsEnabled() {
        // isPremium always returns true, so this does too.
        return isPremium();
    }

    public boolean isPremium() {
        return true;
    }

    public String getCartoLicenseKey() {
        return AppConfig.getInstance().mapsKey;
    }

    public String getCartoVisUrl() {
        // Like the paths in initApiPaths, it is built from AppConfig's baseUrl and needs
        // initConfig to have run.
        return AppConfig.getInstance().baseUrl + "/map/vis";
    }
}
