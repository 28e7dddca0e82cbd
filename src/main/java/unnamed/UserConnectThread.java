/*
 * A background thread turns a code into a logged-in user in two requests: user/getAccessToken
 * exchanges the code for an access token, then user/get fetches the user with it. The user JSON,
 * with the token added under userAccessToken, is saved to default preferences and the manager,
 * parsed, and reported with onConnected(true). Every other path ends in onConnectFailed, called on
 * this thread.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserConnectThread extends Thread {
    final String code;
    final UserManager manager;

    public UserConnectThread(UserManager userManager, String str) {
        super();
        this.manager = userManager;
        this.code = str;
    }

    public final void run() {
        String str = null;
        List list = new ArrayList(2);
        list.add(new BasicNameValuePair("code", code));
        // request
        JSONObject jsonObject = (JSONObject) manager.apiClient.request("user/getAccessToken", list, null);
        if (jsonObject != null) {
            try {
                // get accessToken
                str = jsonObject.getString("accessToken");
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        // A null response or a missing accessToken key leaves str null and goes straight to the
        // failure callback.
        if (str != null) {
            list = new ArrayList(2);
            list.add(new BasicNameValuePair("accessToken", str));
            // get user
            jsonObject = (JSONObject) manager.apiClient.request("user/get", list, null);
            if (jsonObject != null) {
                // The token is added under userAccessToken before parseUserInfo, which reads it
                // back from there.
                try {
                    // insert accessToken
                    jsonObject.put("userAccessToken", str);
                    // store user
                    final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(manager.context).edit();
                    prefsEditor.putString("com.jalrilia.api.helper.Constants.userInfo", jsonObject.toString());
                    prefsEditor.commit();
                    // Set before parseUserInfo, since that method reads manager.user.
                    manager.user = jsonObject;
                    // parse user information
                    manager.parseUserInfo();
                    // fire event
                    manager.listener.onConnected(true);
                    return;
                } catch (JSONException exception2) {
                    // Falls through to onConnectFailed below.
                    exception2.printStackTrace();
                }
            } else {
                manager.listener.onConnectFailed();
                return;
            }
        }
        manager.listener.onConnectFailed();
    }
}
