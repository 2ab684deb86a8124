package cn.jpush.im.android.conversation;

import cn.jpush.im.android.protocol.im.Messages;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which sync events have been processed (and when they were created), per sync key.
 */
public final class EventRecordStore {
    private static final EventRecordStore instance = new EventRecordStore();
    private final Map<String, Long> processed = new ConcurrentHashMap<String, Long>();

    public static EventRecordStore getInstance() {
        return instance;
    }

    public void markEventsProcessed(long syncKey, List<Messages.SyncEvent> events) {
        for (Messages.SyncEvent event : events) {
            markEventProcessed(syncKey, event.getEventId(), event.getCTime());
        }
    }

    public boolean isEventProcessed(long syncKey, long eventId) {
        return processed.containsKey(syncKey + "/" + eventId);
    }

    public void markEventProcessed(long syncKey, long eventId, long createTime) {
        processed.put(syncKey + "/" + eventId, createTime);
    }
}
