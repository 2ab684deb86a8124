package cn.jpush.im.android.conversation;

import com.google.gson.JsonElement;

import cn.jpush.im.android.ClockUtil;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;

import java.util.List;

/**
 * A message; the server sends it as json with these field names, its content in jsonContent.
 */
public class MessageImpl extends InternalMessage {
    /** the json of a message whose content type this client does not know */
    public transient String rawJson;
    private int version;
    private String targetID;
    private String targetName;
    private String targetAppKey;
    private String fromID;
    private String fromName;
    private Integer fromNameType;
    private String fromAppKey;
    private long senderUserInfoMTime;
    private List<Long> atList;
    private boolean atAll;
    private JsonElement jsonContent;
    private transient MessageDirect direct;
    private transient MessageSendingOptions sendingOptions;
    private transient Object targetInfo;

    public int getVersion() {
        return version;
    }

    public String getTargetID() {
        return targetID;
    }

    public void setTargetID(String targetID) {
        this.targetID = targetID;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    public void setTargetType(ConversationType targetType) {
        this.targetType = targetType;
    }

    public String getFromID() {
        return fromID;
    }

    public String getFromName() {
        return fromName;
    }

    /** @return 1 when the sender's name was set by the sender for this message */
    public Integer getFromNameType() {
        return fromNameType == null ? 0 : fromNameType;
    }

    public String getFromAppKey() {
        return fromAppKey;
    }

    public void setFromAppKey(String fromAppKey) {
        this.fromAppKey = fromAppKey;
    }

    /** @return the sender as far as this client knows it */
    public UserInfo getFromUser() {
        return UserCacheManager.getInstance().getUserByAppKey(fromID, fromAppKey);
    }

    /** @return when the sender's info last changed, as the message tells */
    public long getSenderUserInfoMTime() {
        return senderUserInfoMTime;
    }

    public boolean isAtMe() {
        return atList != null && atList.contains(ClockUtil.getMyUid());
    }

    public boolean isAtAll() {
        return atAll;
    }

    public String getJsonContentType() {
        return jsonContentType;
    }

    public void setJsonContentType(String jsonContentType) {
        this.jsonContentType = jsonContentType;
    }

    public JsonElement getJsonContent() {
        return jsonContent;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setServerMessageId(long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public void setDirect(MessageDirect direct) {
        this.direct = direct;
    }

    public MessageSendingOptions getSendingOptions() {
        return sendingOptions;
    }

    public void setMessageSendingOptions(MessageSendingOptions sendingOptions) {
        this.sendingOptions = sendingOptions;
    }

    public Object getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(Object targetInfo) {
        this.targetInfo = targetInfo;
    }
}
