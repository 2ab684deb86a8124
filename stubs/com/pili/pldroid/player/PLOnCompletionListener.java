// Stand-in for the Qiniu Pili player's PLOnCompletionListener: called when playback reaches the end.
package com.pili.pldroid.player;

public interface PLOnCompletionListener {
    void onCompletion();
}
