// Stand-in for the Qiniu Pili player's PLOnPreparedListener: called when the video is ready to play.
package com.pili.pldroid.player;

public interface PLOnPreparedListener {
    void onPrepared(int preparedTime);
}
