package cn.jpush.im.android.tasks;

import cn.jpush.im.android.a.Task;

/**
 * Gets the users and groups the user logged in has muted (noDisturb 1) and saves them.
 */
public class GetNoDisturbListTask implements Runnable {
    private final boolean isSync;

    public GetNoDisturbListTask(boolean isSync) {
        this.isSync = isSync;
    }

    public void execute() {
        if (isSync) {
            run();
        } else {
            Task.execute(this);
        }
    }

    @Override
    public void run() {
        GetFriendListTask.saveUsers("noDisturb", "1");
        GetBlockedGroupsTask.cacheGroups("noDisturb", "1");
    }
}
