/*
 * Serializable user record holding identity fields, profile fields and two tokens. firstPY derives
 * an uppercase index letter from the nickname's pinyin.
 */
package com.daltefen.app.base.bean

import com.daltefen.app.base.utils.PinyinUtil
import java.io.Serializable

/**
 * 用户实体类
 */
class UserInfo : Serializable {

    var id: Long = 0//id

    var ymCode: String = "0"

    var ymUser: String = ""

    var nickName: String = "未填写"//昵称

    var avatar: String = ""

    var ymMemo: String = ""

    var flag: Int = 1//状态

    var ageId: Int = 1

    var sex: Int = 1//性别

    var token: String = ""//用户token

    var appToken: String = ""//业务token

    /**
     * 根据姓名获取拼音分类字母
     */
    val firstPY: String
        get() {
            // Only the first character is kept after uppercasing. An empty pinyin result falls
            // back to "#", so the getter returns either one letter or "#".
            val pingYin = PinyinUtil.getPingYin(this.nickName)
            return if (pingYin.isNotEmpty()) {
                pingYin.toUpperCase().substring(0, 1)
            } else "#"
        }

    /**
     * token and appToken are left out of this text.
     */
    override fun toString(): String {
        return ("UserInfo(id=$id, ymCode='$ymCode', ymUser='$ymUser', nickName='$nickName', avatar='$avatar', ymMemo='$ymMemo', flag=$flag, ageId=$ageId, sex=$sex)")
    }

    companion object {
        private const val serialVersionUID = -5719117491648774918L
    }
}
