package cn.jpush.im.android.network.protocol.packets.response;

/**
 * A packet the server sends in answer to a request: the session time it belongs to and its body.
 */
public class ResponsePacket {
    private final long time;
    private final Object body;

    public ResponsePacket(long time, Object body) {
        this.time = time;
        this.body = body;
    }

    public long getTime() {
        return time;
    }

    public Object getBody() {
        return body;
    }
}
