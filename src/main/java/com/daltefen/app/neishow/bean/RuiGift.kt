package com.daltefen.app.neishow.bean

//礼物
data class RuiGift constructor(
    var basePrice: Int,
    var realPrice: Int,
    //礼物名称
    var name:String,
    var unitName:String,
    //图片
    var image:String,
    var rq:Int,
    //活力值
    var hl:Int,
    var qs:Int,
    var id:Long
)
{
}
