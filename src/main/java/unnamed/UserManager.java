/*
 * Holds the signed-in user as one shared instance: the raw user JSON plus fields parsed from it,
 * mirrored in default shared preferences under one key. connect and fetchOauthCode each run one
 * API request on a new thread and answer through listener on that thread. parseUserInfo fills the
 * parsed fields from user and may start another thread to fetch a missing hashId. context,
 * apiClient and listener must be set before these calls.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    private static final String TAG = UserManager.class.getSimpleName();
    private static UserManager instance = null;

    public String accessToken;
    /**
     * Filled only by parseUserInfo, which puts small and big avatars; TYPE_MEDIUM is never put, so
     * its lookup always returns null.
     */
    private HashMap<AvatarType, String> avatarUrls;
    public Context context;
    public String hashId;
    public LatLng homeLocation;
    public ApiClient apiClient;
    public UserListener listener;
    public int userId;
    public String userName;
    public JSONObject user;

    public enum AvatarType {
        TYPE_SMALL,
        TYPE_MEDIUM,
        TYPE_BIG
    }

    private UserManager() {
        // -1 marks no user id, and logout restores it.
        this.userId = -1;
        this.user = null;
        this.avatarUrls = new HashMap<>();
    }

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
            return instance;
        }
        return instance;
    }

    public final boolean isLoggedIn() {
        return this.user != null;
    }

    /**
     * Returns null for a type with no stored URL, including before any user is parsed.
     */
    public final String getAvatarUrl(AvatarType type) {
        String str = this.avatarUrls.get(type);
        return str;
    }

    /**
     * Fetches the user for an already known token, adds the token under userAccessToken, saves and
     * parses it, then passes proposeSwarm to onConnected. A null result or a JSON failure gives
     * onConnectFailed instead.
     */
    public final void connect(final String token, final boolean proposeSwarm) {
        new Thread() {
            public final void run() {
                List params = new ArrayList(2);
                params.add(new BasicNameValuePair("accessToken", token));
                JSONObject result = (JSONObject) UserManager.this.apiClient.request("user/get", params, null);
                if (result != null) {
                    try {
                        result.put("userAccessToken", token);
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(UserManager.this.context).edit();
                        edit.putString("com.jalrilia.api.helper.Constants.userInfo", result.toString());
                        edit.commit();
                        // user must be set before parseUserInfo, which reads it.
                        UserManager.this.user = result;
                        UserManager.this.parseUserInfo();
                        StringBuilder sb = new StringBuilder("User.onConnected propose=");
                        sb.append(proposeSwarm);
                        UserManager.this.listener.onConnected(proposeSwarm);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        UserManager.this.listener.onConnectFailed();
                    }
            } else
                        UserManager.this.listener.onConnectFailed();
            }
        }.start();
    }

    /**
     * context, apiClient, listener and homeLocation survive logout.
     */
    public final void logout() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.remove("com.jalrilia.api.helper.Constants.userInfo");
        edit.commit();
        this.userId = -1;
        this.user = null;
        this.userName = null;
        this.accessToken = null;
        this.hashId = null;
        this.avatarUrls.clear();
    }

    /**
     * Needs user non-null. Fields are set in order and the first JSONException stops the rest. A
     * user without userName leaves accessToken, avatars and hashId untouched, while userId may
     * already be updated. A missing id keeps the previous userId.
     */
    public final void parseUserInfo() {
        try {
            if (this.user.has("id")) {
                this.userId = this.user.getInt("id");
            }
            this.userName = this.user.getString("userName");
            this.accessToken = this.user.getString("userAccessToken");
            // Avatar entries are added, not replaced wholesale, so URLs from an earlier parse
            // remain unless logout cleared them.
            if (!this.user.isNull("userAvatars")) {
                JSONObject userAvatars = this.user.getJSONObject("userAvatars");
                if (userAvatars != null) {
                    if (!userAvatars.isNull("small")) {
                        this.avatarUrls.put(AvatarType.TYPE_SMALL, userAvatars.getString("small"));
                    }
                    if (!userAvatars.isNull("big")) {
                        this.avatarUrls.put(AvatarType.TYPE_BIG, userAvatars.getString("big"));
                    }
                }
            }
            if (this.user.has("hashId")) {
                this.hashId = this.user.getString("hashId");
            } else {
                // Without hashId in the stored user, a second user/get runs on its own thread. On
                // success it takes hashId from that response, re-adds the token, and replaces both
                // the stored preference and user. Until then hashId keeps its earlier value, null
                // at start or after logout.
                new Thread() {
                    public final void run() {
                        List params = new ArrayList(2);
                        params.add(new BasicNameValuePair("accessToken", UserManager.this.accessToken));
                        JSONObject result = (JSONObject) UserManager.this.apiClient.request("user/get", params, null);
                        if (result != null) {
                            try {
                                UserManager.this.hashId = result.getString("hashId");
                                result.put("hashId", UserManager.this.hashId);
                                result.put("userAccessToken", UserManager.this.accessToken);
                                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(UserManager.this.context).edit();
                                edit.putString("com.jalrilia.api.helper.Constants.userInfo", result.toString());
                                edit.commit();
                                UserManager.this.user = result;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void fetchOauthCode() {
        new Thread() {
            public final void run() {
                List params = new ArrayList(2);
                // This request names its token parameter userAccessToken, unlike the accessToken
                // used by the user/get calls.
                params.add(new BasicNameValuePair("userAccessToken", UserManager.this.accessToken));
                JSONObject result = (JSONObject) UserManager.this.apiClient.request("user/getOauthCode", params, null);
                if (result != null) {
                    try {
                        String oauthCode = result.getString("oauthCode");
                        // The return skips the failure callback; a null result or a missing
                        // oauthCode reaches onOauthCodeFailed.
                        UserManager.this.listener.onOauthCodeReceived(oauthCode);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                UserManager.this.listener.onOauthCodeFailed();
            }
        }.start();
    }
}
