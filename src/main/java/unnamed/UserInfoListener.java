/*
 * UserInfoTask calls this from onPostExecute only when parsing succeeds.
 */
package unnamed;

/**
 * Told on the main thread when a user's public profile has loaded.
 */
public interface UserInfoListener {
    void onUserInfo(UserInfo info);
}
