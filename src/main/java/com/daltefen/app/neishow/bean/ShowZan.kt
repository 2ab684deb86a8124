/*
 * Mutable data class pairing a creation time with a nickname and avatar.
 */
package com.daltefen.app.neishow.bean

data class ShowZan(
    var createTime: String,
    var nickName: String,
    var avatar: String

)
