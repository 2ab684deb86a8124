/*
 * Holds string keys for video scenes, two integer payment codes and a compile-time debug flag.
 */
package com.daltefen.app.neishow.constants

object ShowConstant {
    const val VIDEO_SCENE_HALL = "hall"
    const val VIDEO_SCENE_CIRCLE = "circle"
    const val VIDEO_SCENE_PERSON = "person"
    const val VIDEO_SCENE_USER = "user"

    const val ZFB_PAY = 1
    const val WX_PAY = 2

    const val isDebug = true
}
