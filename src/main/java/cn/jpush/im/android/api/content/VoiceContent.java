/*
 * Voice content with a media id to fetch and a local path that callers set;
 * needAutoDownloadWhenRecv returns true.
 */
package cn.jpush.im.android.api.content;

public class VoiceContent extends MessageContent {
    private String mediaID;
    private String localPath;

    @Override
    public boolean needAutoDownloadWhenRecv() {
        return true;
    }

    public String getMediaID() {
        return mediaID;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
