/*
 * Kinds of message content; MessageContent.fromJson has classes only for text, prompt, image,
 * voice and eventNotification.
 */
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text, prompt, image, voice, video, location, file, custom, unknown, eventNotification
}
