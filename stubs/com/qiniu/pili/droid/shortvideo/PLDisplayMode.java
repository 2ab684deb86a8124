// Stand-in for the Qiniu short-video SDK's PLDisplayMode: how pictures are fitted into the video frame.
package com.qiniu.pili.droid.shortvideo;

public enum PLDisplayMode {
    FIT
}
