package cn.jpush.im.android.tasks;

/**
 * Gets the users and groups the user logged in has muted (noDisturb 1) and saves them.
 */
public class GetNoDisturbListTask extends ServerTask {

    public GetNoDisturbListTask(boolean isSync) {
        this.isSync = isSync;
    }

    @Override
    public void run() {
        GetFriendListTask.saveUsers("noDisturb", "1");
        GetBlockedGroupsTask.cacheGroups("noDisturb", "1");
    }
}
