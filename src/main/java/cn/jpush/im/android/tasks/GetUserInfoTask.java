/*
 * Resolves a user either by uid or by user name plus app key: first from the user cache unless
 * refresh is set, then from the server records. Records without an app key are taken to belong to
 * this application. A found user triggers a user-updated notification before the callback; a miss
 * gets USER_NOT_FOUND with a null user.
 */
package cn.jpush.im.android.tasks;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.callbacks.UserEventNotifier;
import cn.jpush.im.android.conversation.CachedUser;
import cn.jpush.im.android.conversation.UserCacheManager;
import imserver.ImServer;

import java.util.Collections;
import java.util.List;

/**
 * Gets a user by id or by user name and app key (a user without app key is of this application); without refresh a
 * user this client keeps is not asked for again.
 */
public class GetUserInfoTask extends ServerTask {
    public static final int USER_NOT_FOUND = 871320;
    private final long uid;
    private final String userName;
    private final String appKey;
    private final GetUserInfoCallback callback;
    private final boolean refresh;

    public GetUserInfoTask(long uid, GetUserInfoCallback callback, boolean refresh, boolean withExtras, boolean isSync) {
        this(uid, null, null, callback, refresh, isSync);
    }

    public GetUserInfoTask(String userName, String appKey, GetUserInfoCallback callback, boolean refresh, boolean withExtras,
                           boolean isSync) {
        this(0L, userName, appKey, callback, refresh, isSync);
    }

    private GetUserInfoTask(long uid, String userName, String appKey, GetUserInfoCallback callback, boolean refresh, boolean isSync) {
        this.uid = uid;
        this.userName = userName;
        this.appKey = appKey;
        this.callback = callback;
        this.refresh = refresh;
        this.isSync = isSync;
    }

    /** Runs now when synchronous, else in the background. */
    @Override
    public void run() {
        CachedUser user = null;
        if (!refresh) {
            // A null userName selects the uid path. Each public constructor sets either the uid or
            // the userName, never both.
            user = userName == null ? UserCacheManager.getInstance().getUser(uid)
                    : UserCacheManager.getInstance().getUserByAppKey(userName, appKey);
        }
        if (user == null) {
            // An empty or null app key means this application's own key, so a name lookup without
            // a key matches only users of this application.
            String key = TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey;
            // A name can match records under several app keys, so find returns a list; the uid
            // path wraps its single record in a list.
            List<String> records = userName == null ? Collections.singletonList(ImServer.get(ImServer.USERS, uid))
                    : ImServer.find(ImServer.USERS, "userName", userName);
            for (String json : records) {
                CachedUser found = JsonUtils.fromJson(json, CachedUser.class);
                if (found != null && TextUtils.isEmpty(found.getAppKey())) {
                    found.setAppKey(JCoreInterface.getAppKey());
                }
                // On the uid path any parsed record is accepted. On the name path the record's key
                // must equal the target key, and the last matching record wins. Example: name amy
                // with no key given, and records for amy with an empty key and under another key.
                // The first record gets this application's key, matches and is chosen.
                if (found != null && (userName == null || found.getAppKey().equals(key))) {
                    user = found;
                }
            }
        }
        // Also reached when the cache misses and no server record matches.
        if (user == null) {
            FeatureSwitch.dispatchUserInfo(callback, USER_NOT_FOUND, "user not found", null);
        } else {
            UserEventNotifier.notifyUserUpdated(user.getUserName(), user.getAppKey(), user.getUserID());
            FeatureSwitch.dispatchUserInfo(callback, 0, "", user);
        }
    }
}
