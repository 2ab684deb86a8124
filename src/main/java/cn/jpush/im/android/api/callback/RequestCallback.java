package cn.jpush.im.android.api.callback;

/**
 * Receives the result of a request to the server.
 */
public abstract class RequestCallback<T> {

    public abstract void gotResult(int responseCode, String responseMessage, T result);
}
