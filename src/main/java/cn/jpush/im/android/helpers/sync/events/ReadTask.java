/*
 * Base for read-event tasks that hold the events to work on. Subclasses supply parse and execute
 * and report the outcome through complete.
 */
package cn.jpush.im.android.helpers.sync.events;

import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.protocol.im.Messages;
import cn.jpush.im.api.BasicCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Applies sync events about read messages: parse() reads them, execute() applies them and completes once.
 */
public abstract class ReadTask {
    protected final List<Messages.SyncEvent> syncEvents;
    private final AtomicBoolean completed = new AtomicBoolean();

    public ReadTask(List<Messages.SyncEvent> syncEvents) {
        this.syncEvents = syncEvents;
    }

    public abstract void parse();

    public abstract void execute(BasicCallback callback);

    protected void complete(BasicCallback callback, int responseCode, String responseMessage) {
        // compareAndSet lets only the first call through, from any thread. Later calls with other
        // codes are dropped, so the callback fires at most once per task.
        if (completed.compareAndSet(false, true)) {
            FeatureSwitch.invokeCallback(callback, responseCode, responseMessage);
        }
    }
}
