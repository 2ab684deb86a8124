/*
 * Reads the user records whose friend field is true from the server, stores them through the user
 * cache manager, and passes them to an optional callback with code 0.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.conversation.CachedUser;
import cn.jpush.im.android.conversation.UserCacheManager;
import imserver.ImServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the friends of the user logged in and saves them.
 */
public class GetFriendListTask extends ServerTask {
    private final RequestCallback<List<CachedUser>> callback;

    public GetFriendListTask(RequestCallback<List<CachedUser>> callback, boolean isSync) {
        this.callback = callback;
        this.isSync = isSync;
    }

    @Override
    public void run() {
        List<CachedUser> friends = saveUsers("friend", "true");
        if (callback != null) {
            callback.gotResult(0, "", friends);
        }
    }

    /** @return the users whose record has the value in the field, now saved */
    static List<CachedUser> saveUsers(String field, String value) {
        List<CachedUser> users = new ArrayList<CachedUser>();
        // Records are kept in the order find returns them, and each one is parsed separately.
        for (String json : ImServer.find(ImServer.USERS, field, value)) {
            users.add(JsonUtils.fromJson(json, CachedUser.class));
        }
        // Stores the whole list in one call once all records are parsed. The blacklist and
        // no-disturb tasks reuse this method with other field and value pairs.
        UserCacheManager.getInstance().updateUsers(users, false, false, false, false);
        return users;
    }
}
