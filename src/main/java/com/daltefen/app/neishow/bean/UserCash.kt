/*
 * Data class holding a float money amount, creation and update times, an integer status and fid.
 */
package com.daltefen.app.neishow.bean

data class UserCash(
    var money: Float,
        var createTime: String,
    var updateTime: String,
  var status: Int,
  var fid: String
)
