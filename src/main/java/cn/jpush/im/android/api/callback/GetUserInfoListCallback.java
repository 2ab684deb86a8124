/*
 * Base for receivers of a list of user infos. The no-argument constructor sets isRunInUIThread to
 * true, and a subclass chooses the value itself through the other constructor.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

/**
 * Receives the infos of the users asked for.
 */
public abstract class GetUserInfoListCallback {
    final boolean isRunInUIThread;

    public GetUserInfoListCallback() {
        this(true);
    }

    public GetUserInfoListCallback(boolean isRunInUIThread) {
        this.isRunInUIThread = isRunInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList);
}
