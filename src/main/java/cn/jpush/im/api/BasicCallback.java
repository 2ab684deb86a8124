package cn.jpush.im.api;

/**
 * Receives the result code (0 on success) and its description of an operation.
 */
public abstract class BasicCallback {

    public abstract void gotResult(int responseCode, String responseMessage);
}
