package cn.jpush.im.android.helpers;

import cn.jpush.im.android.callbacks.ImLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps count of the requests to the server that could not be sent.
 */
public final class RequestHelper {
    public static final AtomicInteger failures = new AtomicInteger();

    public static void handleFailure() {
        ImLogger.warn(RequestHelper.class.getSimpleName(), "request failed, " + failures.incrementAndGet() + " so far");
    }
}
