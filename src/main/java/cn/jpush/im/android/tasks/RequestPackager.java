package cn.jpush.im.android.tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per session time of a batch request, how many parts of its response are still to be handled.
 */
public class RequestPackager {
    private final Map<Long, Integer> totalCounts = new ConcurrentHashMap<Long, Integer>();

    public void updateTotalCount(long time, int count) {
        totalCounts.put(time, count);
    }

    public void clearCache() {
        totalCounts.clear();
    }
}
