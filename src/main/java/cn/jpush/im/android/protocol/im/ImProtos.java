/*
 * Holds the value type for a chat message pushed to the client.
 */
package cn.jpush.im.android.protocol.im;

import com.google.protobuf.ByteString;

public final class ImProtos {

    /** A message pushed to the client: its json in the content. */
    public static final class ChatMsg {
        /**
         * Every field is final and set only in the constructor, so a ChatMsg never changes after
         * creation; the content stays as raw ByteString bytes.
         */
        private final long msgId;
        private final long fromUid;
        private final long ctime;
        private final ByteString content;

        public ChatMsg(long msgId, long fromUid, long ctime, ByteString content) {
            this.msgId = msgId;
            this.fromUid = fromUid;
            this.ctime = ctime;
            this.content = content;
        }

        public long getMsgId() {
            return msgId;
        }

        public long getFromUid() {
            return fromUid;
        }

        public long getCtime() {
            return ctime;
        }

        public ByteString getContent() {
            return content;
        }
    }
}
