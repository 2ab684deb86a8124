/*
 * Keeps one manager per string key in a companion map, each holding at most one video view;
 * callers register a view, then stop it per key or for every key through releaseAll.
 */
package com.daltefen.app.neishow.video

import com.pili.pldroid.player.widget.PLVideoTextureView

/**
 * 管理播放器
 */

class VideoPlayerManager private constructor(){
    private var mVideoPlayer: PLVideoTextureView? = null

    companion object {
        private val map: MutableMap<String, VideoPlayerManager> = mutableMapOf()


        /**
         * The first call for a key creates its manager, and later calls return that same one.
         */
        fun getInstanceByKey(key:String): VideoPlayerManager {
            if(!map.containsKey(key)){
                map.put(key,VideoPlayerManager())
            }
            return map[key]!!
        }

        fun getDefaultInstance():VideoPlayerManager{
            return getInstanceByKey("demo")
        }

        /**
         * Entries stay in the map after release, so a key returns its old, now empty manager.
         */
        fun releaseAll(){
            for (entry in  map){
                entry.value.releaseVideoPlayer()
            }
        }
    }

    fun setCurrentVideoPlayer(videoPlayer: PLVideoTextureView?) {
        mVideoPlayer = videoPlayer
    }

    fun releaseVideoPlayer() {
        try {
            if (mVideoPlayer != null) {
                // If this throws, the reference is not cleared.
                mVideoPlayer!!.stopPlayback()
                mVideoPlayer = null
            }
        } catch (e: Exception) {
            println(e.message)
        }

    }

}
