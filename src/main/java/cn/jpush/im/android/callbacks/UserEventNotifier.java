package cn.jpush.im.android.callbacks;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.CachedUser;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gets users from the server and keeps which user id goes with which user name and app key; told of every
 * user whose info has been updated.
 */
public final class UserEventNotifier {
    private static final Map<String, Long> userIds = new ConcurrentHashMap<String, Long>();
    private static final Map<Long, String> appKeys = new ConcurrentHashMap<Long, String>();

    /** Tells the usernames of the users, the code is not 0 when the server lacks one of them. */
    public static void requestUserInfo(List<Long> uids, final UserInfoCallback callback) {
        getUserInfoList(uids, new GetUserInfoListCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList) {
                List<String> names = new ArrayList<String>();
                for (UserInfo info : userInfoList) {
                    names.add(((CachedUser) info).getUserName());
                }
                callback.gotResult(responseCode, responseMessage, names);
            }
        });
    }

    public static void getUserInfoList(Collection<Long> uids, GetUserInfoListCallback callback) {
        final List<UserInfo> users = new ArrayList<UserInfo>();
        for (long uid : uids) {
            new GetUserInfoTask(uid, new GetUserInfoCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                    if (info != null) {
                        users.add(info);
                    }
                }
            }, true, false, true).execute();
        }
        if (users.size() == uids.size()) {
            callback.gotResult(0, "", users);
        } else {
            callback.gotResult(GetUserInfoTask.USER_NOT_FOUND, "user not found", users);
        }
    }

    public static void getUserInfo(long uid, UserInfoCallback callback) {
        requestUserInfo(Collections.singletonList(uid), callback);
    }

    public static void getUserInfo(long uid, GetUserInfoListCallback callback) {
        getUserInfoList(Collections.singletonList(uid), callback);
    }

    /** @return the app key of the user, or null when the server does not know the user */
    public static String getAppKey(long uid) {
        if (!appKeys.containsKey(uid)) {
            new GetUserInfoTask(uid, null, true, false, true).execute();
        }
        return appKeys.get(uid);
    }

    /** @return the id of the user, or 0 when the server does not know the user */
    public static long toUserId(String userName, String appKey) {
        if (!userIds.containsKey(userName + '\n' + appKey)) {
            new GetUserInfoTask(userName, appKey, null, true, false, true).execute();
        }
        Long uid = userIds.get(userName + '\n' + appKey);
        return uid == null ? 0L : uid;
    }

    public static void notifyUserUpdated(String userName, String appKey, long uid) {
        userIds.put(userName + '\n' + appKey, uid);
        appKeys.put(uid, appKey);
    }

    /** Receives the usernames of the users asked for. */
    public abstract static class UserInfoCallback {
        final boolean isRunInUIThread;

        public UserInfoCallback() {
            this(true);
        }

        public UserInfoCallback(boolean isRunInUIThread) {
            this.isRunInUIThread = isRunInUIThread;
        }

        public abstract void gotResult(int responseCode, String responseMessage, List<String> userNames);
    }
}
