package cn.jpush.im.android.common;

import java.util.LinkedList;

/**
 * Items waiting to be handled, first in first out; pending is how many wait.
 */
public class PendingQueue {
    public volatile int pending;
    private final LinkedList<Object> items = new LinkedList<Object>();

    public synchronized void add(Object item) {
        items.add(item);
        pending = items.size();
    }

    public synchronized void clear() {
        items.clear();
        pending = 0;
    }

    public synchronized boolean hasNext() {
        return !items.isEmpty();
    }

    /** @return the oldest item, or null when none waits */
    public synchronized Object poll() {
        Object item = items.poll();
        pending = items.size();
        return item;
    }
}
