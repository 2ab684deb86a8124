/*
 * Holds one message record; as a data class, its equality, hashing and copying cover all eight
 * fields.
 */
package com.daltefen.app.neishow.bean

data class UserMsg(
        var id: Long,
        var nickName: String,
        var avatar: String,
        var msg:String,
        var targetType: String,
        var targetId: Long,
        var hasRead: Int,
        var createTime: String
)
