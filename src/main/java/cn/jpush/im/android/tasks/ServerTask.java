package cn.jpush.im.android.tasks;

import bolts.Task;

/**
 * A request to the IM server: run on the caller's thread when synchronous, else in the background.
 */
abstract class ServerTask implements Runnable {
    boolean isSync;

    public void execute() {
        if (isSync) {
            run();
        } else {
            Task.BACKGROUND_EXECUTOR.execute(this);
        }
    }
}
