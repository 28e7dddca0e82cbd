/*
 * A background thread asks the API for the manager's subscription list, sending the manager's
 * accessToken and featureName. It reports to the manager's listener whether the returned array is
 * non-empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public final class SubscriptionListLoader extends Thread {
    final SubscriptionManager manager;

    public SubscriptionListLoader(SubscriptionManager subscriptionManager) {
        super();
        this.manager = subscriptionManager;
    }

    public final void run() {
        List list = new ArrayList(2);
        list.add(new BasicNameValuePair("accessToken", manager.accessToken));
        list.add(new BasicNameValuePair("featureName", manager.featureName));
        // request
        JSONArray subscriptionList = (JSONArray) manager.apiClient.request("subscription/list", list, null);
        // A null result calls neither branch; the callback runs on this thread, not the main one.
        if (subscriptionList != null) {
            if (subscriptionList.length() > 0) {
                manager.listener.onSubscriptionListChecked(true);
            } else {
                manager.listener.onSubscriptionListChecked(false);
            }
        }
    }
}
