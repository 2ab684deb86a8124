// Stand-in for the Qiniu short-video SDK's PLComposeItem: one picture of a picture-to-video compose.
package com.qiniu.pili.droid.shortvideo;

public class PLComposeItem {

    final String filePath;
    long durationMs;
    long transitionTimeMs;

    public PLComposeItem(String filePath) {
        this.filePath = filePath;
    }

    public PLComposeItem setDurationMs(long durationMs) {
        this.durationMs = durationMs;
        return this;
    }

    public PLComposeItem setTransitionTimeMs(long transitionTimeMs) {
        this.transitionTimeMs = transitionTimeMs;
        return this;
    }
}
