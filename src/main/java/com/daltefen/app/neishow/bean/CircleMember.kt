package com.daltefen.app.neishow.bean

/**
 * 圈子成员. roleId: 0 member, 1 admin, 2 owner. userCode is the member's IM id.
 */
class CircleMember {
    var userId: Long = 0
    var roleId: Int = 0
    var avatar: String = ""
    var userName: String = ""
    var userCode: String = ""
    var joinTime: String = ""
}
