/*
 * Data class of total, rest and used money as integers, not checked against each other.
 */
package com.daltefen.app.neishow.bean

data class UserAccount(
    var totalMoney: Int,
    var restMoney: Int,
    var usedMoney: Int
)
