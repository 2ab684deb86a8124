package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.conversation.MessageImpl;

/**
 * Content made of several parts, each fetching its own media when the message arrives.
 */
public abstract class CompoundContent extends MessageContent {

    public abstract void autoDownloadWhenMsgReceived(MessageImpl message, DownloadCompletionCallback callback);
}
