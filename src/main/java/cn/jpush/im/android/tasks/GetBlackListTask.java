package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.conversation.CachedUser;

import java.util.List;

/**
 * Gets the users the user logged in has put on the blacklist (blacklist 1) and saves them.
 */
public class GetBlackListTask extends ServerTask {
    private final RequestCallback<List<CachedUser>> callback;

    public GetBlackListTask(RequestCallback<List<CachedUser>> callback, boolean isSync) {
        this.callback = callback;
        this.isSync = isSync;
    }

    @Override
    public void run() {
        List<CachedUser> users = GetFriendListTask.saveUsers("blacklist", "1");
        if (callback != null) {
            callback.gotResult(0, "", users);
        }
    }
}
