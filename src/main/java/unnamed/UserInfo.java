/*
 * Plain mutable holder filled by UserInfoTask; avatarUrls maps each size name found under the
 * reply's userAvatars key to its URL.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Public profile of a user (user/getInfo): avatars by size, training totals (s, m).
 */
public final class UserInfo {
    public Map<String, String> avatarUrls = new HashMap<String, String>();
    public int trainingDuration;
    public int trainingDistance;
    public String userId;
    public String userName;
    public String accessToken;
}
