/*
 * Sends the user name to user/getInfo on a background thread. Back on the main thread, it turns a
 * JSON object reply into a UserInfo and hands that to the listener. Replies that are not objects,
 * and parse failures, end with no callback.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a user's public profile (user/getInfo); the listener hears only of a reply.
 */
public final class UserInfoTask extends AsyncTask<Void, Void, Object> {
    private final UserInfoListener listener;
    private final String userName;

    public UserInfoTask(UserInfoListener listener, String userName) {
        this.listener = listener;
        this.userName = userName;
    }

    @Override
    protected Object doInBackground(Void... params) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
        nvps.add(new BasicNameValuePair("userName", userName));
        return ApiClient.getInstance().request("user/getInfo", nvps, null);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Any result that is not a JSONObject, null included, is dropped with no callback.
        if (!(result instanceof JSONObject)) {
            return;
        }
        JSONObject json = (JSONObject) result;
        try {
            UserInfo info = new UserInfo();
            // userId and userName are required; if either is missing, getString throws and the
            // listener is skipped.
            info.userId = json.getString("userId");
            info.userName = json.getString("userName");
            // The token stays null when absent, and the two training totals default to 0.
            info.accessToken = json.optString("accessToken", null);
            info.trainingDuration = json.optInt("trainingDuration");
            info.trainingDistance = json.optInt("trainingDistance");
            JSONObject avatars = json.optJSONObject("userAvatars");
            if (avatars != null) {
                for (Iterator<String> it = avatars.keys(); it.hasNext(); ) {
                    String size = it.next();
                    // Copies every size key present, so the map holds only the sizes the reply
                    // names.
                    info.avatarUrls.put(size, avatars.getString(size));
                }
            }
            listener.onUserInfo(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
