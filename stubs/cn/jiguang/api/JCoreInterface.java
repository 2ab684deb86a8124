// Stand-in for the maker's core SDK (its connection to the server), which cannot be had: it answers with the
// user, app key and session start of the login held by the IM server stand-in (imserver.ImServer).
package cn.jiguang.api;

import imserver.ImServer;

public final class JCoreInterface {

    public static long getUid() {
        return ImServer.uid;
    }

    public static String getAppKey() {
        return ImServer.appKey;
    }

    public static long getLoginTime() {
        return ImServer.loginTime;
    }
}
