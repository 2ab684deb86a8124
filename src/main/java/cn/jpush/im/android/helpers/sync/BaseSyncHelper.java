package cn.jpush.im.android.helpers.sync;

import cn.jpush.im.android.protocol.im.Messages;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

/**
 * Handles one kind of sync events: first collects them, then applies them.
 */
public abstract class BaseSyncHelper {
    /** whether the server asks for the whole state again instead of sending the changes */
    boolean fullSync;

    protected abstract void onEvents(String syncKey, List<Messages.SyncEvent> events, int posType);

    protected abstract void syncEvents(List<Messages.SyncEvent> events, BasicCallback callback);
}
