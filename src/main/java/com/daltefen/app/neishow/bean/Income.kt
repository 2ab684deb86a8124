package com.daltefen.app.neishow.bean

/**
 * One row of the income, spending or recharge history.
 */
class Income {
    var createTime: String = ""
    var money: Float = 0f
    var reason: String = ""
}
