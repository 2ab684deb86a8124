package cn.jpush.im.android.callbacks;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.App;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.CachedUser;
import cn.jpush.im.android.conversation.MessageImpl;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Whether an operation may run now (the library is initialised, and for some a user is logged in), and the
 * helpers the operations share.
 */
public final class FeatureSwitch {
    static final int NOT_INITIALIZED = 871310;
    static final int NOT_LOGGED_IN = 871311;

    public static boolean isEnabled(String operation) {
        return isEnabled(operation, null);
    }

    /** @param callback told the failure when the operation may not run */
    public static boolean isEnabled(String operation, Object callback) {
        if (App.context == null) {
            ImLogger.warn(FeatureSwitch.class.getSimpleName(), "library not initialised: " + operation);
            fail(callback, NOT_INITIALIZED, "library not initialised");
            return false;
        }
        return true;
    }

    /** Like isEnabled, and a user must be logged in. */
    public static boolean checkEnabled(String operation, Object callback) {
        if (!isEnabled(operation, callback)) {
            return false;
        }
        if (JCoreInterface.getUid() == 0) {
            ImLogger.warn(FeatureSwitch.class.getSimpleName(), "no user logged in: " + operation);
            fail(callback, NOT_LOGGED_IN, "no user logged in");
            return false;
        }
        return true;
    }

    private static void fail(Object callback, int code, String message) {
        if (callback instanceof BasicCallback) {
            invokeCallback((BasicCallback) callback, code, message);
        } else if (callback instanceof GetUserInfoCallback) {
            dispatchUserInfo((GetUserInfoCallback) callback, code, message, null);
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static void invokeCallback(BasicCallback callback, int responseCode, String responseMessage) {
        if (callback != null) {
            callback.gotResult(responseCode, responseMessage);
        }
    }

    public static void dispatchUserInfo(GetUserInfoCallback callback, int responseCode, String responseMessage, UserInfo info) {
        if (callback != null) {
            callback.gotResult(responseCode, responseMessage, info);
        }
    }

    /**
     * @return the names the users are shown under (note name, else nickname, else user name), in their order; a user
     * the server does not know is shown by id
     */
    public static List<String> getDisplayNames(long groupId, List<Long> userIds) {
        final List<String> names = new ArrayList<String>();
        for (final Long userId : userIds) {
            new GetUserInfoTask(userId, new GetUserInfoCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                    names.add(info == null ? String.valueOf(userId) : ((CachedUser) info).getDisplayName(true));
                }
            }, true, false, true).execute();
        }
        return names;
    }

    /** Orders messages by the time they were created. */
    public static class MessageComparator implements Comparator<MessageImpl> {

        @Override
        public int compare(MessageImpl first, MessageImpl second) {
            return Long.compare(first.getCreateTime(), second.getCreateTime());
        }
    }
}
