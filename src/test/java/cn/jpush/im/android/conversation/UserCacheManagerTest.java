/*
 * Checks that UserCacheManager.getUsers returns null for a null list and an empty result for an
 * empty one, and that ConversationDb.hashKey depends only on the user name and app key.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserCacheManagerTest {

    @Test
    public void readsTheCacheAndHashesConversationKeys() {
        UserCacheManager cache = UserCacheManager.getInstance();
        assertNull(cache.getUsers(null));
        assertTrue(cache.getUsers(Collections.<Long>emptyList()).isEmpty());

        // The key is the decimal absolute value of the String hash of the name followed by the app
        // key, here "bobdemo-app-key".
        assertEquals(String.valueOf(Math.abs("bobdemo-app-key".hashCode())), ConversationDb.hashKey("bob", "demo-app-key"));
        assertEquals(ConversationDb.hashKey("bob", "demo-app-key"), ConversationDb.hashKey("bob", "demo-app-key"));
        // For these inputs, changing only the app key changes the key.
        assertNotEquals(ConversationDb.hashKey("bob", "demo-app-key"), ConversationDb.hashKey("bob", "other-app-key"));
    }
}
