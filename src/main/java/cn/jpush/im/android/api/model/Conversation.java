package cn.jpush.im.android.api.model;

/**
 * A chat with a user, a group or a chat room.
 */
public abstract class Conversation {
}
