/*
 * Serializable mutable holder of a circle's settings and its creator's name, avatar and code, with
 * a default for every field.
 */
package com.daltefen.app.neishow.bean

import java.io.Serializable

class UserCircle : Serializable {

    var catalog: Int = 0
    var createId: Long = 0
    var image: String? = null
    var price: Int = 0
    var roleId: Int = 0
    /**
     * Starts at 1, while createId starts at 0.
     */
    var id: Long = 1
    var name: String = ""
    var createTime: String = ""
    var validate: String = ""
    var maxNum = 5
    var memo: String = ""
    var createName = ""
    var createAvatar = ""
    var createCode = ""


}
