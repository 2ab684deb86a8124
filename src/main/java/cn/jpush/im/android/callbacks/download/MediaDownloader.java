/*
 * Both public methods ignore the message, the size and the offline arguments and pass only the
 * media id to one private download. That method opens the id as a URL, streams the response body
 * into a file in the cache folder, and reports either the file or a failure code to the callback
 * on the calling thread.
 */
package cn.jpush.im.android.callbacks.download;

import cn.jpush.im.android.App;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.conversation.MessageImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the media file of a message (its media id is the file's address) into the cache folder.
 */
public class MediaDownloader {
    static final int DOWNLOAD_FAILED = 871330;

    public void downloadImage(MessageImpl message, int width, int height, String mediaID, DownloadCompletionCallback callback,
                              boolean isOffline) {
        download(mediaID, callback);
    }

    public void downloadVoice(MessageImpl message, String mediaID, DownloadCompletionCallback callback, boolean isOffline) {
        download(mediaID, callback);
    }

    private void download(String mediaID, DownloadCompletionCallback callback) {
        // The file name is the absolute value of the id's hash, so the same id maps to the same
        // file and a later download overwrites it.
        File file = new File(App.context.getCacheDir(), String.valueOf(Math.abs(mediaID.hashCode())));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mediaID).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // The finally block closes the streams even when a read or write throws; the
            // IOException then reaches the catch, which reports DOWNLOAD_FAILED.
            try {
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            callback.onComplete(0, "", file);
        } catch (IOException e) {
            ImLogger.warn(MediaDownloader.class.getSimpleName(), "download failed: " + mediaID + " " + e);
            // On failure the callback gets a null file and the exception message, which may itself
            // be null.
            callback.onComplete(DOWNLOAD_FAILED, e.getMessage(), null);
        }
    }
}
