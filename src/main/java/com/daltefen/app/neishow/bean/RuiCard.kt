package com.daltefen.app.neishow.bean

//充值卡
data class RuiCard constructor(
    var id: Long,
    var ruiMoney:Int,
    var basePrice:Float,
    var realPrice:Float,
    var flag:Int
)
