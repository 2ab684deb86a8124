package cn.jpush.im.android.a;

/**
 * Work to run once a {@link Task} has completed.
 */
public interface Continuation<TTaskResult, TContinuationResult> {

    TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
