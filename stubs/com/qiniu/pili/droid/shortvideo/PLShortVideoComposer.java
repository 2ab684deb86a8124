// Stand-in for the Qiniu short-video SDK's PLShortVideoComposer. Not an encoder: on a background thread it
// writes at destPath a small text file listing the pictures (with their times), the audio and the settings,
// reporting progress and then success, failure (a missing input file) or cancellation.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class PLShortVideoComposer {

    static final int ERROR_NO_SUCH_FILE = -1;
    static final int ERROR_IO = -2;

    private volatile boolean canceled;

    public PLShortVideoComposer(Context context) {
    }

    public void composeImages(final List<PLComposeItem> items, final String audioPath, final boolean fadeOrLoop,
                              final String destPath, final PLDisplayMode displayMode,
                              final PLVideoEncodeSetting setting, final PLVideoSaveListener listener) {
        canceled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (audioPath != null && !new File(audioPath).isFile()) {
                    listener.onSaveVideoFailed(ERROR_NO_SUCH_FILE);
                    return;
                }
                File dest = new File(destPath);
                try (Writer out = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8")) {
                    // The display mode and encode settings end up only as text in this line and
                    // shape nothing, while the SDK's composer uses them to fit the pictures and to
                    // set the size and bitrate of the encoded video.
                    out.write("mode=" + displayMode + " size=" + setting.encodingSizeLevel
                            + " bitrate=" + setting.getEncodingBitrate() + "\n");
                    out.write("audio=" + audioPath + " fadeOrLoop=" + fadeOrLoop + "\n");
                    for (int i = 0; i < items.size(); i++) {
                        PLComposeItem item = items.get(i);
                        if (canceled) {
                            break;
                        }
                        if (!new File(item.filePath).isFile()) {
                            out.close();
                            dest.delete();
                            listener.onSaveVideoFailed(ERROR_NO_SUCH_FILE);
                            return;
                        }
                        out.write("image=" + item.filePath + " durationMs=" + item.durationMs
                                + " transitionMs=" + item.transitionTimeMs + "\n");
                        listener.onProgressUpdate((i + 1f) / items.size());
                    }
                } catch (IOException e) {
                    dest.delete();
                    listener.onSaveVideoFailed(ERROR_IO);
                    return;
                }
                if (canceled) {
                    dest.delete();
                    listener.onSaveVideoCanceled();
                } else {
                    listener.onSaveVideoSuccess(destPath);
                }
            }
        }).start();
    }

    public void cancelComposeImages() {
        canceled = true;
    }
}
