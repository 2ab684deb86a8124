package cn.jpush.im.android.api.content;

import com.google.gson.JsonElement;

import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.conversation.GroupEventContent;

import java.util.HashMap;
import java.util.Map;

/**
 * The content of a message; its extras are sent along with it.
 */
public abstract class MessageContent {
    protected transient ContentType contentType;
    private Map<String, Object> extras = new HashMap<String, Object>();

    /** Reads the json content of a message as the content class of its type; null for a type this client has no class for. */
    public static MessageContent fromJson(JsonElement json, ContentType type) {
        Class<? extends MessageContent> contentClass;
        switch (type) {
            case text:
                contentClass = TextContent.class;
                break;
            case prompt:
                contentClass = PromptContent.class;
                break;
            case image:
                contentClass = ImageContent.class;
                break;
            case voice:
                contentClass = VoiceContent.class;
                break;
            case eventNotification:
                contentClass = GroupEventContent.class;
                break;
            default:
                return null;
        }
        MessageContent content = JsonUtils.fromJson(json.toString(), contentClass);
        if (content != null) {
            content.contentType = type;
        }
        return content;
    }

    /** @return whether the media of the content is fetched as soon as the message arrives */
    public boolean needAutoDownloadWhenRecv() {
        return false;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setStringExtra(String key, String value) {
        extras.put(key, value);
    }

    public void setBooleanExtra(String key, Boolean value) {
        extras.put(key, value);
    }

    public void setNumberExtra(String key, Number value) {
        extras.put(key, value);
    }

    public void setExtras(Map<String, String> extras) {
        this.extras.putAll(extras);
    }
}
