/*
 * Abstract content of a group event message. Its protected fields hold the group, the operator,
 * the event type, user names and display names, and extra and custom strings. Subclasses fill
 * these fields and expose the names through the two abstract getters.
 */
package cn.jpush.im.android.api.content;

import java.util.List;

/**
 * Content of a message the server sends about a group event.
 */
public abstract class EventNotificationContent extends MessageContent {
    protected long groupID;
    protected long operator;
    protected EventNotificationType eventNotificationType;
    protected List<String> userNames;
    protected List<String> userDisplayNames;
    protected List<String> otherMemberDisplayNames;
    protected boolean isContainsMyself;
    protected String extra;
    protected String custom;

    public abstract List<String> getOtherMemberDisplayNames();

    public abstract List<String> getUserDisplayNames();

    /**
     * Only one event type is declared here, and MessageContent.fromJson reads eventNotification
     * content as GroupEventContent.
     */
    public enum EventNotificationType {
        group_member_added
    }
}
