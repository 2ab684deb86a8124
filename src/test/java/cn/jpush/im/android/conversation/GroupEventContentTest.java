/*
 * Checks how GroupEventContent.create turns the user IDs of a member-added event into display
 * names taken from ImServer's user records. It covers the event's own users, the list of other
 * members, an event with no users, and the size of a large member list.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType;
import imserver.ImServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupEventContentTest {

    @After
    public void tearDown() {
        ImServer.clear();
    }

    @Test
    public void namesTheUsersOfAGroupEvent() {
        // Logs in as user 1.
        ImServer.login(1L, "demo-app-key");
        ImServer.put(ImServer.USERS, 1, "{\"userID\":1,\"userName\":\"me\"}");
        ImServer.put(ImServer.USERS, 2, "{\"userID\":2,\"userName\":\"bob\",\"nickname\":\"Bob\"}");
        // Each user shows a different name source: 2 has a nickname, 3 has both a nickname and a
        // notename, and 4 has only a user name.
        ImServer.put(ImServer.USERS, 3, "{\"userID\":3,\"userName\":\"carl\",\"nickname\":\"Carl\",\"notename\":\"Uncle\"}");
        ImServer.put(ImServer.USERS, 4, "{\"userID\":4,\"userName\":\"dora\"}");

        GroupEventContent content = GroupEventContent.create(10L, 5L, EventNotificationType.group_member_added, Arrays.asList(2L, 3L),
                Arrays.asList("bob", "carl"), new HashSet<Long>(Arrays.asList(1L, 4L, 5L)));

        // The notename wins over the nickname and the nickname over the user name, so user 2 gives
        // "Bob" and user 3 gives "Uncle".
        assertEquals(Arrays.asList("Bob", "Uncle"), content.getUserDisplayNames());
        // The other-member list starts with the event's users and adds "dora" from the set;
        // neither 1, the logged-in user, nor 5 appears.
        assertEquals(Arrays.asList("Bob", "Uncle", "dora"), content.getOtherMemberDisplayNames());
        // An event with no users yields no content at all.
        assertNull(GroupEventContent.create(10L, 5L, EventNotificationType.group_member_added, Collections.<Long>emptyList(),
                Collections.<String>emptyList(), null));

        Set<Long> crowd = new HashSet<Long>();
        // Adds 400 IDs, 100 through 499, none of them seeded.
        for (long uid = 100; uid < 500; uid++) {
            crowd.add(uid);
        }
        content = GroupEventContent.create(10L, 5L, EventNotificationType.group_member_added, Arrays.asList(2L), Arrays.asList("bob"), crowd);
        // With one event user and 400 extra IDs the list holds exactly 300 names.
        assertEquals(300, content.getOtherMemberDisplayNames().size());
    }
}
