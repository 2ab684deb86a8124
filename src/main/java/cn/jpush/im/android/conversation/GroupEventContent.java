/*
 * Builds group event notification content. The constructors chain through one private constructor
 * that always sets the event-notification content type. create turns user ids into this content:
 * it rejects empty input, merges added ids into the set of other members for group_member_added,
 * resolves display names, and flags whether the current user is among the targets. The
 * other-member list is cut to 300 ids and leaves out the operator and the current user.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.ClockUtil;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.ImLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupEventContent extends EventNotificationContent {
    private static final String tag;
    /**
     * Warning text logged when create gets an empty id or name list.
     */
    private static final String emptyInputLog;

    static {
        // XOR-decode with the repeating key 78, 94, 9, 118, 89.
        char[] chars = "".toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        emptyInputLog = new String(chars).intern();

        tag = GroupEventContent.class.getSimpleName();
    }

    /**
     * Every public constructor ends here, so contentType is always eventNotification.
     */
    private GroupEventContent(long groupID, long operator, EventNotificationType eventNotificationType, List<String> userNames,
                              List<String> userDisplayNames, boolean isContainsMyself) {
        this.groupID = groupID;
        this.operator = operator;
        this.eventNotificationType = eventNotificationType;
        this.userNames = userNames;
        this.userDisplayNames = userDisplayNames;
        this.isContainsMyself = isContainsMyself;
        this.contentType = ContentType.eventNotification;
    }

    public GroupEventContent(long groupID, long operator, EventNotificationType eventNotificationType, List<String> userNames,
                             List<String> userDisplayNames, boolean isContainsMyself, List<String> otherMemberDisplayNames) {
        this(groupID, operator, eventNotificationType, userNames, userDisplayNames, isContainsMyself);
        this.otherMemberDisplayNames = otherMemberDisplayNames;
    }

    /**
     * Used for events with no user lists: both name lists and the other-member names stay null,
     * and only the extra text is kept.
     */
    public GroupEventContent(long groupID, long operator, EventNotificationType eventNotificationType, boolean isContainsMyself,
                             String extra) {
        this(groupID, operator, eventNotificationType, null, null, isContainsMyself, null);
        this.extra = extra;
    }

    public static GroupEventContent create(long groupId, long operator, EventNotificationType eventNotificationType, List<Long> userIds,
                                           List<String> userNames,
                                           Set<Long> otherUserIds) {
        // Stays null when no other-member ids are given and the event is not a member addition.
        List otherDisplayNames = null;
        // Both lists must be non-null. Either one being empty makes create log a warning and
        // return null.
        if (userIds.isEmpty() || userNames.isEmpty()) {
            ImLogger.warn(tag, emptyInputLog);
            return null;
        }

        // For additions, the added users count as other members too. A set passed in by the caller
        // is modified in place.
        if (eventNotificationType == EventNotificationType.group_member_added) {
            if (otherUserIds == null) {
                otherUserIds = new HashSet(userIds);
            } else {
                otherUserIds.addAll(userIds);
            }
        }

        List userDisplayNames = FeatureSwitch.getDisplayNames(groupId, userIds);

        // True when the current user's uid is one of the event's target ids.
        boolean isContainsMyself = userIds.contains(ClockUtil.getMyUid());
        if (otherUserIds != null) {
            List otherIds;
            // At most 300 other members are resolved to display names.
            if (otherUserIds.size() > 300) {
                // The 300 ids kept are the first 300 in the set's iteration order. Example: 450
                // ids keep 300 and drop 150.
                Long[] idArray = new Long[otherUserIds.size()];
                otherUserIds.toArray(idArray);
                otherIds = new ArrayList(Arrays.asList(Arrays.copyOf(idArray, 300)));
            } else {
                otherIds = new ArrayList(otherUserIds);
            }

            // Long.valueOf makes this remove(Object), which removes by value rather than by index.
            // Removal happens after the cut, so the list can end up with fewer than 300 ids, such
            // as 298.
            otherIds.remove(Long.valueOf(operator));
            otherIds.remove(Long.valueOf(ClockUtil.getMyUid()));
            otherDisplayNames = FeatureSwitch.getDisplayNames(groupId, otherIds);
        }

        return new GroupEventContent(groupId, operator, eventNotificationType, userNames, userDisplayNames, isContainsMyself,
                otherDisplayNames);
    }

    /**
     * Stores free-form custom text on the content and does nothing else.
     */
    public final void setCustom(String custom) {
        this.custom = custom;
    }

    @Override
    public List<String> getOtherMemberDisplayNames() {
        // Returns the stored list itself, so changes by the caller show up in this content.
        return this.otherMemberDisplayNames;
    }

    @Override
    public List<String> getUserDisplayNames() {
        return this.userDisplayNames;
    }
}
