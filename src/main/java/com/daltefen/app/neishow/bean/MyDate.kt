package com.daltefen.app.neishow.bean

//我的约会
data class MyDate constructor(
    var dateId: Long,
    var userAvatar: String,
    var userName: String,
    var ymCode: String,
    var dateTime: String,
    var money:Int,
    var createTime:String,
    var updateTime:String,
    var flag:Int,
    var reason:String,
    var status:Int
)
{
}
