package com.daltefen.app.neishow.bean

/**
 * 动态附件类
 */
data class ShowFile constructor(
    /**文件路径*/
    var file:String,
    /**文件类型*/
    var type:Int,
    /**标志位*/
    var flag:Int
)
{
}
