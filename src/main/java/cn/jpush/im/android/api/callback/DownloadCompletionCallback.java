package cn.jpush.im.android.api.callback;

import java.io.File;

/**
 * Receives the downloaded file of a message, or the failure code.
 */
public abstract class DownloadCompletionCallback {
    final boolean isRunInUIThread;

    public DownloadCompletionCallback(boolean isRunInUIThread) {
        this.isRunInUIThread = isRunInUIThread;
    }

    public abstract void onComplete(int responseCode, String responseMessage, File file);
}
