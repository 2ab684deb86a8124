package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;

/**
 * A message as its conversation keeps it: the state the conversation updates.
 */
public abstract class InternalMessage extends Message {
    protected transient Long serverMessageId = 0L;
    protected transient MessageStatus status;
    protected String jsonContentType;
    protected transient int readFlag;
    protected transient int unreceiptCnt;
    protected transient long unreceiptMtime;

    public Long getServerMessageId() {
        return serverMessageId;
    }

    /** @param readFlag 1 once the receiver has read the message */
    public void updateReadFlag(int readFlag) {
        this.readFlag = readFlag;
    }

    public void updateCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void updateStatus(MessageStatus status) {
        this.status = status;
    }

    public void updateServerMessageId(Long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    /** @param unreceiptCnt how many receivers have not yet read the message */
    public void setUnreceiptCnt(int unreceiptCnt) {
        this.unreceiptCnt = unreceiptCnt;
    }

    public void setUnreceiptMtime(long unreceiptMtime) {
        this.unreceiptMtime = unreceiptMtime;
    }

    public long getUnreceiptMtime() {
        return unreceiptMtime;
    }

    public void updateContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void updateContentTypeName(String contentTypeName) {
        this.jsonContentType = contentTypeName;
    }

    public void updateContent(MessageContent content) {
        this.content = content;
    }
}
