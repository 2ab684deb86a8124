package cn.jpush.im.android.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Json payloads of sync events.
 */
public final class JsonModels {

    /** The note a user keeps about a contact. */
    public static class ContactInfoEntity {
        public String memo_name;
        public String memo_others;
    }

    /** Messages of a conversation (type 3 single, 4 group; target the user or group id) read by their receiver. */
    public static class ReadReceiptEntity {
        public long target;
        public int type;
        private List<Long> msgIds = new ArrayList<Long>();

        public List<Long> getMsgIds() {
            return msgIds;
        }

        public void setMsgIds(List<Long> msgIds) {
            this.msgIds = new ArrayList<Long>(msgIds);
        }

        public void addToMsgIdList(List<Long> msgIds) {
            this.msgIds.addAll(msgIds);
        }
    }

    /** A conversation read on another device of the user, at mTime. */
    public static class ReadCntUpdateEntity {
        public long target;
        public int type;
        public long mTime;
    }
}
