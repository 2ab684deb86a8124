// Stand-in for the Qiniu Pili player's PLVideoTextureView. Not a player: it keeps its state (path, prepared,
// playing), shows the cover view while not playing and calls onPrepared when a newly set path is first started.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnPreparedListener;

public class PLVideoTextureView extends FrameLayout {

    private View coverView;
    private View bufferingIndicator;
    private int displayAspectRatio;
    private AVOptions avOptions;
    private PLOnCompletionListener onCompletionListener;
    private PLOnErrorListener onErrorListener;
    private PLOnPreparedListener onPreparedListener;
    private String videoPath;
    private boolean prepared;
    private boolean playing;

    public PLVideoTextureView(Context context) {
        super(context);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCoverView(View view) {
        coverView = view;
        showState();
    }

    public void setBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    public void setDisplayAspectRatio(int ratio) {
        displayAspectRatio = ratio;
    }

    public int getDisplayAspectRatio() {
        return displayAspectRatio;
    }

    public void setAVOptions(AVOptions options) {
        avOptions = options;
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnPreparedListener(PLOnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setVideoPath(String path) {
        videoPath = path;
        prepared = false;
        playing = false;
        showState();
    }

    /** Prepares a newly set path first (onPrepared), then plays. Without a path there is nothing to play. */
    public void start() {
        if (videoPath == null) {
            return;
        }
        playing = true;
        showState();
        if (!prepared) {
            prepared = true;
            if (bufferingIndicator != null) {
                bufferingIndicator.setVisibility(GONE);
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(0);
            }
        }
    }

    public void pause() {
        playing = false;
        showState();
    }

    /** Releases the video: a path must be set again before the next start. */
    public void stopPlayback() {
        videoPath = null;
        prepared = false;
        playing = false;
        showState();
    }

    public boolean isPlaying() {
        return playing;
    }

    private void showState() {
        if (coverView != null) {
            coverView.setVisibility(playing ? GONE : VISIBLE);
        }
    }
}
