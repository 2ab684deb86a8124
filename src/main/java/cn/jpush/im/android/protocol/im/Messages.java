/*
 * Defines the SyncEvent value type for events the server syncs. Two pairs of getters are aliases:
 * getDescription and getContent return the same ByteString, and getCTime and getCreateTime return
 * the same time, so callers may use either name.
 */
package cn.jpush.im.android.protocol.im;

import com.google.protobuf.ByteString;

import java.util.List;

public final class Messages {

    /**
     * An event the server syncs to the client; its json payload is the description (also read as the content) and
     * its creation time the cTime (also read as the create time).
     */
    public static final class SyncEvent {
        private final long eventId;
        private final int eventType;
        /**
         * extra and returnCode are kept as raw ints, with no checks or defaults applied.
         */
        private final int extra;
        private final long fromUid;
        private final long gid;
        private final long fromGid;
        /**
         * Both lists are stored as passed and not copied, so later changes the caller makes to
         * them show through the getters.
         */
        private final List<Long> toUids;
        private final List<Long> msgIds;
        private final ByteString description;
        private final long cTime;
        private final int returnCode;

        public SyncEvent(long eventId, int eventType, int extra, long fromUid, long gid, long fromGid, List<Long> toUids,
                         List<Long> msgIds, ByteString description, long cTime, int returnCode) {
            this.eventId = eventId;
            this.eventType = eventType;
            this.extra = extra;
            this.fromUid = fromUid;
            this.gid = gid;
            this.fromGid = fromGid;
            this.toUids = toUids;
            this.msgIds = msgIds;
            this.description = description;
            this.cTime = cTime;
            this.returnCode = returnCode;
        }

        public long getEventId() {
            return eventId;
        }

        public int getEventType() {
            return eventType;
        }

        public int getExtra() {
            return extra;
        }

        public long getFromUid() {
            return fromUid;
        }

        public long getGid() {
            return gid;
        }

        public long getFromGid() {
            return fromGid;
        }

        public List<Long> getToUidList() {
            return toUids;
        }

        public List<Long> getMsgIdsList() {
            return msgIds;
        }

        public ByteString getDescription() {
            return description;
        }

        public ByteString getContent() {
            return description;
        }

        public long getCTime() {
            return cTime;
        }

        public long getCreateTime() {
            return cTime;
        }

        public int getReturnCode() {
            return returnCode;
        }
    }
}
