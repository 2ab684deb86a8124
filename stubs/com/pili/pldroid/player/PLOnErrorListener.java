// Stand-in for the Qiniu Pili player's PLOnErrorListener: called when playback fails; true means handled.
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    boolean onError(int errorCode);
}
