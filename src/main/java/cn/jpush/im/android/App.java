package cn.jpush.im.android;

import android.content.Context;

import cn.jpush.im.android.tasks.GetNoDisturbListTask;

/**
 * What the library keeps for the whole application: its context (set when the library is initialised) and the
 * notification settings of the client.
 */
public final class App {
    public static Context context;
    public static boolean notificationDisabled;
    /** key (target id + app key) of the conversation on screen: its messages get no notification */
    public static String currentConversationKey;

    /** Reloads which users and groups are muted, after a no-disturb flag changed. */
    public static void refreshNoDisturb() {
        new GetNoDisturbListTask(false).execute();
    }
}
