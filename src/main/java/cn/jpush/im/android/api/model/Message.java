/*
 * Abstract message exposing its target type, content type, content and creation time through
 * getters.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;

public abstract class Message {
    protected ConversationType targetType;
    /**
     * contentType and content are transient, so Gson skips them; MessageContent.fromJson builds
     * the content separately from the type.
     */
    protected transient ContentType contentType;
    protected transient MessageContent content;
    protected long createTime;

    public ConversationType getTargetType() {
        return targetType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public MessageContent getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }
}
