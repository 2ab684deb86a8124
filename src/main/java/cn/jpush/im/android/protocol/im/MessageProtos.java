/*
 * Defines immutable value types for a synced message. SyncMessage ties together a Header, the
 * sender uid, an Option and a Content, and Content in turn carries a Notification and the body
 * bytes. The shortcut getters on SyncMessage reach through to the header and the content, so those
 * parts must be non-null before the shortcuts are called.
 */
package cn.jpush.im.android.protocol.im;

import com.google.protobuf.ByteString;

public final class MessageProtos {

    /**
     * A message the server syncs to the client. Its header holds the id and time (also read as msgId and ctime), its
     * content the json body (also read as the body's data) and how to notify of it.
     */
    public static final class SyncMessage {
        private final Header header;
        private final long fromUid;
        private final Option option;
        private final Content content;

        public SyncMessage(Header header, long fromUid, Option option, Content content) {
            this.header = header;
            this.fromUid = fromUid;
            this.option = option;
            this.content = content;
        }

        public Header getHeader() {
            return header;
        }

        /**
         * Delegates to the header, so a SyncMessage built with a null header throws
         * NullPointerException here and in getCtime.
         */
        public long getMsgId() {
            return header.getMessageId();
        }

        public long getCtime() {
            return header.getTimestamp();
        }

        public long getFromUid() {
            return fromUid;
        }

        public Option getOption() {
            return option;
        }

        public Content getContent() {
            return content;
        }

        /**
         * Builds a new MessageBody around the content's body bytes on each call.
         * getBody().getData() is therefore the same ByteString as getContent().getBody(), and a
         * null content throws here.
         */
        public MessageBody getBody() {
            return new MessageBody(content.getBody());
        }
    }

    public static final class Header {
        private final long messageId;
        /**
         * The status is kept as a raw int; nothing in these types interprets its values.
         */
        private final int status;
        private final long timestamp;

        public Header(long messageId, int status, long timestamp) {
            this.messageId = messageId;
            this.status = status;
            this.timestamp = timestamp;
        }

        public long getMessageId() {
            return messageId;
        }

        public int getStatus() {
            return status;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    public static final class MessageBody {
        private final ByteString data;

        public MessageBody(ByteString data) {
            this.data = data;
        }

        public ByteString getData() {
            return data;
        }
    }

    public static final class Option {
        /**
         * Option carries only this one flag, set at construction and returned unchanged.
         */
        private final boolean noNotification;

        public Option(boolean noNotification) {
            this.noNotification = noNotification;
        }

        public boolean getNoNotification() {
            return noNotification;
        }
    }

    public static final class Content {
        private final Notification notification;
        private final ByteString body;

        public Content(Notification notification, ByteString body) {
            this.notification = notification;
            this.body = body;
        }

        public Notification getNotification() {
            return notification;
        }

        public ByteString getBody() {
            return body;
        }
    }

    public static final class Notification {
        /**
         * The three texts stay as ByteString; nothing here decodes them into strings.
         */
        private final boolean customEnabled;
        private final ByteString title;
        private final ByteString alert;
        private final ByteString atPrefix;

        public Notification(boolean customEnabled, ByteString title, ByteString alert, ByteString atPrefix) {
            this.customEnabled = customEnabled;
            this.title = title;
            this.alert = alert;
            this.atPrefix = atPrefix;
        }

        public boolean getCustomEnabled() {
            return customEnabled;
        }

        public ByteString getTitle() {
            return title;
        }

        public ByteString getAlert() {
            return alert;
        }

        public ByteString getAtPrefix() {
            return atPrefix;
        }
    }
}
