/*
 * Robolectric tests of chat room conversations against the in-process ImServer, seeded with user 7
 * and room 42, which user 7 owns. setUp logs in, seeds both records and registers a subscriber
 * that collects ConversationRefreshEvent from the default EventBus. tearDown undoes these steps,
 * so each test starts with an empty server and no subscriber. The tests cover tracking and
 * updating the latest message, building and refreshing room details in the background, and looking
 * up a room's owner through GetUserInfoCallback.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonParser;

import cn.jpush.im.android.App;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.protocol.entity.receipt.ReceiptInfo;
import cn.jpush.im.android.tasks.GetChatRoomInfoTask;
import imserver.ImServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatRoomConversationTest {
    private final RefreshSubscriber subscriber = new RefreshSubscriber();

    public static class RefreshSubscriber {
        /**
         * Holds up to five refresh events, which the tests take off with a timed poll.
         */
        final BlockingQueue<ConversationRefreshEvent> events = new ArrayBlockingQueue<ConversationRefreshEvent>(5);

        @Subscribe
        public void onRefresh(ConversationRefreshEvent event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() {
        // One test clears App.context to reach a failure path, so it is set again before every
        // test.
        App.context = RuntimeEnvironment.getApplication();
        ImServer.login(1L, "demo-app-key");
        ImServer.put(ImServer.USERS, 7, "{\"userID\":7,\"userName\":\"owner\",\"appKey\":\"demo-app-key\",\"nickname\":\"Boss\"}");
        ImServer.put(ImServer.CHAT_ROOMS, 42, "{\"roomID\":42,\"name\":\"Lobby\",\"ownerUID\":7,\"maxMemberCount\":500}");
        // Registered after seeding, so only events caused by the test itself arrive.
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
        ImServer.clear();
        App.context = null;
    }

    /**
     * The text is spliced into the JSON unescaped, so it must contain no quote or backslash.
     */
    private static MessageImpl message(long createTime, String text) {
        MessageImpl message = new MessageImpl();
        message.setCreateTime(createTime);
        message.setContent(MessageContent.fromJson(JsonParser.parseString("{\"text\":\"" + text + "\"}"), ContentType.text));
        return message;
    }

    @Test
    public void keepsTheLatestMessageUpToDate() {
        // Room 40 is not seeded; this test uses only local message state.
        ConversationImpl room = ConversationManager.getInstance().createConversation(ConversationType.chatroom, "40", "", null, 0L);
        MessageImpl first = message(100L, "first");
        room.saveMessage(first, true);
        // A message created at 50 saved after the one created at 100 does not replace it: the
        // latest message follows creation time, not save order.
        room.saveMessage(message(50L, "older"), true);
        assertSame(first, room.getLatestMessage());

        // Creation time 200 is newer than 100, so the returned message becomes the latest.
        MessageImpl latest = room.saveMessage(message(200L, "latest"), true);
        assertSame(latest, room.getLatestMessage());
        assertTrue(room.updateMessageTime(latest, 300L));
        assertTrue(room.updateMessageServerId(latest, 9L));
        // Applies a receipt for server ID 9, the ID just given to latest, with mtime 500.
        room.updateReceiptStatus(Collections.singletonList(new ReceiptInfo(9L, 3, 500L)));
        // Rejected because 400 is older than the 500 already applied; getUnreceiptMtime stays 500
        // below.
        assertFalse(room.updateMessageReceipt(latest, 1, 400L));
        MessageContent prompt = MessageContent.fromJson(JsonParser.parseString("{\"promptText\":\"retracted\"}"), ContentType.prompt);
        // After replacing the content, getContentType below follows the new prompt content.
        assertTrue(room.updateMessageContent(latest, prompt));

        assertEquals(300L, latest.getCreateTime());
        assertEquals(Long.valueOf(9L), latest.getServerMessageId());
        assertEquals(500L, latest.getUnreceiptMtime());
        assertSame(prompt, latest.getContent());
        assertEquals(ContentType.prompt, latest.getContentType());
    }

    @Test
    public void buildsAndRefreshesTheChatRoomDetails() throws InterruptedException {
        ConversationImpl room = ConversationManager.getInstance().createConversation(ConversationType.chatroom, "42", "", null, 0L);
        // Fetches room 42 in the background, and the refresh announces itself with a
        // ConversationRefreshEvent.
        ChatRoomDetails details = (ChatRoomDetails) room.getTargetInfo(); // built now, refreshed in the background
        // Waits up to five seconds for the refresh before checking the name it filled in.
        assertNotNull(subscriber.events.poll(5, TimeUnit.SECONDS));
        assertEquals("Lobby", room.getTitle());
        assertEquals("Lobby", details.getName());
        // Later calls return the cached instance instead of building a new one.
        assertSame(details, room.getTargetInfo());

        ConversationImpl unknown = ConversationManager.getInstance().createConversation(ConversationType.chatroom, "43", "", "Hall", 0L);
        unknown.getTargetInfo(); // the server has no room 43: the details are dropped again
        // Checks every 100 ms, up to 50 times or five seconds, for the background fetch to clear
        // targetInfo.
        for (int i = 0; i < 50 && unknown.targetInfo != null; i++) {
            Thread.sleep(100);
        }
        assertNull(unknown.targetInfo);
    }

    @Test
    public void getsTheOwnerOfAChatRoom() throws InterruptedException {
        final BlockingQueue<String> owners = new ArrayBlockingQueue<String>(2);
        GetUserInfoCallback callback = new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                // Records the code and user name, for example "0 owner" for a successful lookup of
                // user 7.
                owners.add(responseCode + " " + (info == null ? null : ((CachedUser) info).getUserName()));
            }
        };

        ChatRoomDetails details = new ChatRoomDetails(42L); // owner not known yet: the room is fetched first
        details.getOwnerInfo(callback);
        assertEquals("0 owner", owners.poll(5, TimeUnit.SECONDS));
        // The second call reaches the same owner and result code.
        details.getOwnerInfo(callback); // owner known now
        assertEquals("0 owner", owners.poll(5, TimeUnit.SECONDS));
        new ChatRoomDetails(43L).getOwnerInfo(callback); // the server has no room 43: the caller is told so
        assertEquals(GetChatRoomInfoTask.CHAT_ROOM_NOT_FOUND + " null", owners.poll(5, TimeUnit.SECONDS));

        // With App.context cleared the next lookup fails with code 871310 and no user.
        App.context = null;
        details.getOwnerInfo(callback);
        assertEquals("871310 null", owners.poll(5, TimeUnit.SECONDS));
    }
}
