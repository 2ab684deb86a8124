package cn.jpush.im.android.conversation;

import android.content.ContentValues;

import java.util.Collection;

/**
 * Writes the contact flags of users.
 */
public final class ContactDao {

    public static void updateByIds(Collection<Long> userIds, ContentValues values) {
        UserDao.updateByIds(userIds, values);
    }
}
