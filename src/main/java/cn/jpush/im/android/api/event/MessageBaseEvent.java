package cn.jpush.im.android.api.event;

/**
 * Posted on the event bus about received messages; the code is 0 or the reason a message could not be read.
 */
public class MessageBaseEvent {
    protected final int responseCode;
    protected final String responseDesc;

    MessageBaseEvent(int responseCode, String responseDesc) {
        this.responseCode = responseCode;
        this.responseDesc = responseDesc;
    }
}
