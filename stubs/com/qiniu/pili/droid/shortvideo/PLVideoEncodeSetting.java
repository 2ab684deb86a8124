// Stand-in for the Qiniu short-video SDK's PLVideoEncodeSetting: the output size level and bitrate.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLVideoEncodeSetting {

    public enum VIDEO_ENCODING_SIZE_LEVEL {
        /**
         * This stub has one size level; the SDK's enum lists many output sizes.
         */
        VIDEO_ENCODING_SIZE_LEVEL_480P_3
    }

    VIDEO_ENCODING_SIZE_LEVEL encodingSizeLevel = VIDEO_ENCODING_SIZE_LEVEL.VIDEO_ENCODING_SIZE_LEVEL_480P_3;
    private int encodingBitrate = 1000 * 1000;

    public PLVideoEncodeSetting(Context context) {
    }

    public PLVideoEncodeSetting setEncodingSizeLevel(VIDEO_ENCODING_SIZE_LEVEL level) {
        encodingSizeLevel = level;
        return this;
    }

    public int getEncodingBitrate() {
        return encodingBitrate;
    }

    public PLVideoEncodeSetting setEncodingBitrate(int bitrate) {
        encodingBitrate = bitrate;
        return this;
    }
}
