/*
 * Image content holding its width, height, media id and a local thumbnail path that callers set;
 * its media is fetched as soon as it arrives.
 */
package cn.jpush.im.android.api.content;

public class ImageContent extends MessageContent {
    private int width;
    private int height;
    private String mediaID;
    private String localThumbnailPath;

    /**
     * Overrides the false default of MessageContent, so received images count as needing download.
     */
    @Override
    public boolean needAutoDownloadWhenRecv() {
        return true;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMediaID() {
        return mediaID;
    }

    public void setLocalThumbnailPath(String localThumbnailPath) {
        this.localThumbnailPath = localThumbnailPath;
    }
}
