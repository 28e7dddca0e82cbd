/*
 * Sends the voucher code, the feature name and the access token to the voucher/redeem endpoint on
 * its own thread. It then reports through the manager's callback on that same thread, so a
 * callback that touches views has to move that work to the UI thread itself. Call start(), because
 * calling run() directly would block the caller for the whole request.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Redeems a voucher code for the feature on the user's account. Any reply counts as redeemed; a
 * refusal or no reply as an invalid or used code.
 */
public final class VoucherRedeemThread extends Thread {
    final VoucherManager manager;
    final String code;
    final String featureName;
    final String accessToken;

    public VoucherRedeemThread(VoucherManager manager, String code, String featureName, String accessToken) {
        this.manager = manager;
        this.code = code;
        this.featureName = featureName;
        this.accessToken = accessToken;
    }

    public final void run() {
        // The capacity of 3 matches the three form fields added below.
        List list = new ArrayList(3);
        list.add(new BasicNameValuePair("code", code));
        list.add(new BasicNameValuePair("featureName", featureName));
        list.add(new BasicNameValuePair("accessToken", accessToken));
        if (ApiClient.getInstance().request("voucher/redeem", list, null) != null) {
            manager.callback.onVoucherRedeemed();
        } else {
            manager.callback.onVoucherInvalid();
        }
    }
}
