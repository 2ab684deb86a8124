package cn.jpush.im.android.api.callback;

/**
 * Follows the progress of sending or downloading a message; kept per message by the callback registry.
 */
public abstract class ProgressUpdateCallback {
}
