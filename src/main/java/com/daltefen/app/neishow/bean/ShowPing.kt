/*
 * Mutable data class holding a ping with its creation time, nickname, avatar and anonymity flag.
 */
package com.daltefen.app.neishow.bean

data class ShowPing(
    var ping: String,
    var createTime: String,
    var nickName: String,
    var avatar: String,
    var isAnonymous: Int
)
