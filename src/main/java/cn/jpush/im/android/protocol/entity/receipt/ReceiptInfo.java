package cn.jpush.im.android.protocol.entity.receipt;

/**
 * How many receivers of a sent message have not read it yet, as of when.
 */
public class ReceiptInfo {
    private final long msgId;
    private final int unreceiptCount;
    private final long unreceiptMtime;

    public ReceiptInfo(long msgId, int unreceiptCount, long unreceiptMtime) {
        this.msgId = msgId;
        this.unreceiptCount = unreceiptCount;
        this.unreceiptMtime = unreceiptMtime;
    }

    public long getMsgId() {
        return msgId;
    }

    public int getUnreceiptCount() {
        return unreceiptCount;
    }

    public long getUnreceiptMtime() {
        return unreceiptMtime;
    }
}
