// Stand-in for the Qiniu short-video SDK's PLShortVideoTranscoder. Not an encoder: on a background thread it
// copies the source file to the destination as it is, reporting progress and then success or failure
// (a missing source file).
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PLShortVideoTranscoder {

    private final String srcPath;
    private final String dstPath;

    public PLShortVideoTranscoder(Context context, String srcPath, String dstPath) {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
    }

    /** Returns true once the job has started; the result comes to the listener. */
    public boolean transcode(int width, int height, int bitrate, int rotateBy, boolean reverse,
                             final PLVideoSaveListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File src = new File(srcPath);
                if (!src.isFile()) {
                    listener.onSaveVideoFailed(PLShortVideoComposer.ERROR_NO_SUCH_FILE);
                    return;
                }
                long total = Math.max(1, src.length());
                long done = 0;
                try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstPath)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        listener.onProgressUpdate((float) done / total);
                    }
                } catch (IOException e) {
                    new File(dstPath).delete();
                    listener.onSaveVideoFailed(PLShortVideoComposer.ERROR_IO);
                    return;
                }
                listener.onSaveVideoSuccess(dstPath);
            }
        }).start();
        return true;
    }
}
