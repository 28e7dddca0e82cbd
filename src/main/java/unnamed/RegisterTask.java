/*
 * Sends the device registration on a background thread. doInBackground packs deviceId, playerId,
 * playerName and token as form name-value pairs for the "device/register" request to ApiClient and
 * returns its result as the task's result.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Registers this device's push token for the signed-in player.
 */
public final class RegisterTask extends AsyncTask {

    private final DeviceListener listener;
    private final String deviceId;
    private final int playerId;
    private final String playerName;
    private final String token;

    public RegisterTask(DeviceListener listener, String deviceId, int playerId, String playerName, String token) {
        this.listener = listener;
        this.deviceId = deviceId;
        this.playerId = playerId;
        this.playerName = playerName;
        this.token = token;
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        List list = new ArrayList(4);
        list.add(new BasicNameValuePair("deviceId", deviceId));
        // playerId goes as its decimal string, since a name-value pair holds only strings.
        list.add(new BasicNameValuePair("playerId", String.valueOf(playerId)));
        list.add(new BasicNameValuePair("playerName", playerName));
        list.add(new BasicNameValuePair("token", token));
        return ApiClient.getInstance().request("device/register", list, null);
    }
}
