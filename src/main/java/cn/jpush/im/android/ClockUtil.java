package cn.jpush.im.android;

import cn.jiguang.api.JCoreInterface;

/**
 * The current login of the client: the user, the time its session began (responses of that session carry it) and
 * its notification settings.
 */
public final class ClockUtil {
    public static final int NO_DISTURB_TIME = 1 << 31;
    private static int notificationMode;
    private static int notificationFlags = 1 | 2 | 4;

    /** @param noDisturb 1 mutes all notifications, 0 lets them through again */
    public static synchronized void setNoDisturbGlobal(int noDisturb) {
        notificationFlags = noDisturb == 1 ? notificationFlags | NO_DISTURB_TIME : notificationFlags & ~NO_DISTURB_TIME;
    }

    public static long getMyUid() {
        return JCoreInterface.getUid();
    }

    /** @return the time the current session began */
    public static long currentTime() {
        return JCoreInterface.getLoginTime();
    }

    /** @return 1 when notifications are turned off */
    public static int getNotificationMode() {
        return notificationMode;
    }

    /** @return bit 0 sound, 1 vibration, 2 lights, 31 no-disturb time */
    public static synchronized int getNotificationFlags() {
        return notificationFlags;
    }
}
