/*
 * Keeps one shared subscription state: the last fetched subscription JSON, its endDate and a
 * timestamp, mirrored in default shared preferences. Callers set context, apiClient, accessToken,
 * featureName and listener before loadSubscription. loadSubscription fetches on a new thread and
 * reports through onSubscriptionChecked on that thread. clearSubscription and readEndDate keep the
 * stored preference, subscription and endDate in step.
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

public final class SubscriptionManager {
    private static SubscriptionManager instance;

    private SubscriptionManager() {
    }

    public static SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
            return instance;
        } else {
            return instance;
        }
    }

    public Context context = null;
    public ApiClient apiClient = null;
    public String featureName = null;
    public SubscriptionListener listener = null;
    public JSONObject subscription = null;
    public String accessToken = null;
    String endDate = null;
    int endDateUnixTimestamp = 0;

    /**
     * Null is rejected with false and the previous name is kept.
     */
    public final boolean setFeatureName(String str) {
        if (str == null) {
            return false;
        } else {
            this.featureName = str;
            return true;
        }
    }

    public final void loadSubscription() {
        new Thread() {
            public final void run() {
                // Stays true when the response is null or empty, so a cleared subscription is also
                // reported as changed.
                boolean checked = true;
                List list = new ArrayList(2);
                list.add(new BasicNameValuePair("accessToken", accessToken));
                list.add(new BasicNameValuePair("featureName", featureName));
                // request
                JSONObject subscriptionObject = (JSONObject) apiClient.request("subscription/get", list, null);
                if (subscriptionObject != null) {
                    if (subscriptionObject.length() > 0) {
                        // This local shadows the endDate field; the comparison below reads the
                        // field through SubscriptionManager.this.
                        String endDate = null;
                        try {
                            // get endDate
                            endDate = subscriptionObject.getString("endDate");

                            // get endDateUnixTimestamp
                            endDateUnixTimestamp = Integer.parseInt(subscriptionObject.getString("endDateUnixTimestamp"));
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                        // Only a new endDate, or the first one after the field was null, replaces
                        // the subscription and rewrites the preference. A repeat with the same
                        // endDate reports false, though endDateUnixTimestamp was already updated
                        // above.
                        if (!endDate.equals(SubscriptionManager.this.endDate)) {
                            checked = true;
                            subscription = subscriptionObject;
                            // save in preferences
                            final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            prefsEditor.putString("com.jalrilia.api.helper.Constants.subscriptionInfo", subscriptionObject.toString());
                            prefsEditor.commit();
                            readEndDate();
                        } else
                            checked = false;
                    } else {
                        clearSubscription();
                    }
                } else
                    clearSubscription();
                listener.onSubscriptionChecked(checked);
            }
        }.start();
    }

    /**
     * Needs context set. Resets subscription and endDate but leaves endDateUnixTimestamp as it
     * was.
     */
    public final void clearSubscription() {
        // clear from preferences
        final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEditor.remove("com.jalrilia.api.helper.Constants.subscriptionInfo");
        prefsEditor.commit();
        subscription = null;
        endDate = null;
    }

    /**
     * Requires subscription to be non-null; on a missing key the exception is printed and endDate
     * keeps its old value.
     */
    public final void readEndDate() {
        try {
            endDate = subscription.getString("endDate");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    public final boolean hasEndDate() {
        return this.endDate != null;
    }
}
