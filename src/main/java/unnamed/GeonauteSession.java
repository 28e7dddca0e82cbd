/*
 * Keeps one login session for the whole process for a remote account service. It trades an OAuth
 * code or a refresh token for an access token through ApiClient, loads the user's profile with
 * that token, and caches the profile JSON in the default SharedPreferences. fetchUserInfo is the
 * common last step: it saves the profile, sets userInfo and calls populateFields, which copies the
 * tokens and ids into public fields. context must be set before any fetch or logout, and listener
 * must be set before connectWithAuthCode.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeonauteSession
{
  ApiClient apiClient = ApiClient.getInstance();
  AppConfig appConfig = AppConfig.getInstance();
  public GeonauteListener listener;
  private static GeonauteSession instance;
  public Context context;
  public JSONObject userInfo;
  public String accessToken;
  public String storageAccessToken;
  public String ldid;
  private String email;
  public String requestKey;
  public String refreshToken;

  private GeonauteSession()
  {
  }

  /**
   * Creates the instance on the first call; every later call returns that same object.
   */
  public static GeonauteSession getInstance()
  {
    if (instance == null) instance = new GeonauteSession();

    return instance;
  }

  // Exchanges the OAuth code for an access token on a background thread, then loads the user info.
  public final void connectWithAuthCode(String authCode)
  {
    final String code;
     code = authCode;

    // The network calls run on a new thread, so the listener callbacks also arrive on that
    // background thread, not on the caller's.
    new Thread()
    {
      public final void run()
      {
        List nameValuePairs = new ArrayList(2);
        nameValuePairs.add(new BasicNameValuePair("code", code));
        nameValuePairs.add(new BasicNameValuePair("environment", appConfig.environment.apiPrefix));

        JSONObject jsonObject = (JSONObject)apiClient.request("geonaute/getAccessToken", nameValuePairs, null);
        new StringBuilder("getAccessToken response object ").append(jsonObject);

        String accessToken = null;
        if (null != jsonObject) {
          new StringBuilder("getAccessToken: ").append(jsonObject.toString());
          try {
            accessToken = jsonObject.getString("accessToken");
            // The refresh token is optional in the response; if it is absent, the field is set to
            // null.
            refreshToken = jsonObject.optString("refreshToken", null);
          } catch (JSONException e) {
            new StringBuilder("CATCH connectExampleUserWithOauthCode ").append(e.toString());
            e.printStackTrace();
            accessToken = null;
          }
        }
        // A missing response and a JSON error both leave accessToken null, so either case ends in
        // onAuthFailed.
        if (null != accessToken) {
          // On success, storageAccessToken has already been set by populateFields inside
          // fetchUserInfo.
          if (fetchUserInfo(accessToken))
            listener.onAuthCodeReceived(storageAccessToken);
          else
            listener.onAuthFailed();
        } else {
          listener.onAuthFailed();
        }
      }
    }
    .start();
  }

  /**
   * Blocks on the network calls: trades the refresh token for a new access token, then loads the
   * user info with it. True once both succeeded.
   */
  public final boolean refreshAccessToken(String token)
  {
    List nameValuePairs = new ArrayList(2);
    nameValuePairs.add(new BasicNameValuePair("refreshToken", token));
    nameValuePairs.add(new BasicNameValuePair("environment", appConfig.environment.apiPrefix));

    JSONObject jsonObject = (JSONObject)apiClient.request("geonaute/refreshAccessToken", nameValuePairs, null);
    if (null == jsonObject) {
      return false;
    }
    try {
      // The new refresh token is stored before the profile fetch, so it is kept even when
      // fetchUserInfo then returns false.
      refreshToken = jsonObject.getString("refreshToken");
      return fetchUserInfo(jsonObject.getString("accessToken"));
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Blocking call. It returns true only after the profile has been saved to preferences and loaded
   * into the fields. It returns false on no response or a JSON error.
   */
  public final boolean fetchUserInfo(String token)
  {
    List nameValuePairs = new ArrayList(2);
    nameValuePairs.add(new BasicNameValuePair("accessToken", token));
    nameValuePairs.add(new BasicNameValuePair("environment", appConfig.environment.apiPrefix));

    JSONObject jsonObject = (JSONObject)apiClient.request("geonaute/getUserInfo", nameValuePairs, null);
    if (null != jsonObject) {
      new StringBuilder("getUserInfo: ").append(jsonObject.toString());
      try {
        // The token is embedded in the profile JSON so that the cached copy carries it and
        // populateFields can read it back.
        jsonObject.put("accessToken", token);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("geonauteUserInfo", jsonObject.toString());
        editor.commit();
        // userInfo is set only after the preferences commit, and this is what makes isLoggedIn
        // true.
        userInfo = jsonObject;
        populateFields();
        return true;
      }
      catch (JSONException e)
      {
        new StringBuilder("CATCH getUserInfo ").append(e.toString());
        e.printStackTrace();
      }

    }
    else if (apiClient.lastError.equals("UNABLE_GET_USER_INFO"));

    return false;
  }

  public final void populateFields() {
    // Fields are read in order. A missing key throws, so fields already read keep their new values
    // and the rest keep their old ones.
    try { accessToken = userInfo.getString("accessToken");
      appConfig.lastError = accessToken;
      // This token is nested inside the "storage" object of the profile.
      storageAccessToken = userInfo.getJSONObject("storage").getString("jalriliaAccessToken");
      ldid = userInfo.getString("ldid");
      email = userInfo.getString("email");
      requestKey = userInfo.getString("requestKey");
      new StringBuilder("ldid is ").append(ldid);
      new StringBuilder("requestKey is ").append(requestKey); } catch (JSONException e) {
      new StringBuilder("CATCH setObjectVar ").append(e.toString());
      e.printStackTrace(); } 
  }

  /**
   * Removes the cached profile and nulls the profile-derived fields. refreshToken is left as it
   * is.
   */
  public final void logout() {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.remove("geonauteUserInfo");
    editor.commit();
    userInfo = null;
    accessToken = null;
    storageAccessToken = null;
    ldid = null;
    email = null;
    requestKey = null;
  }

  public final boolean isLoggedIn() {
    return null != userInfo;
  }
}
