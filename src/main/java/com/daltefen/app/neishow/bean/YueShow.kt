/*
 * Holds one show record as a mutable Serializable class; every field has a default, so an instance
 * can be created empty and filled in, and equality stays by identity since it is not a data class.
 */
package com.daltefen.app.neishow.bean

import java.io.Serializable

class YueShow : Serializable {
    var showId: Long = 0
    var title: String = ""
    var type = 1
    var createTime: String = ""
    var isAnonymous = 0
    var isMemberOnly = 1
    var thumbnail: String = ""
    var files: String = ""
    var pingNum = 0
    var zanNum = 0
    var userId: Long = 0
    var nickName: String = ""
    var ymCode: String = ""
    var ymMemo: String = ""
    var avatar: String = ""
    var hasZan = 0
    var circleId: Long = 0
    var circleName = ""
    var circleMemo = ""
    var circleImage = ""
    var isOwner = 0
    var isAdmin = 0

    override fun toString(): String {
        return "YueShow(showId=$showId, title='$title', type=$type, createTime='$createTime', isAnonymous=$isAnonymous, isMemberOnly=$isMemberOnly, thumbnail='$thumbnail', files='$files', pingNum=$pingNum, zanNum=$zanNum, userId=$userId, nickName='$nickName', ymCode='$ymCode', ymMemo='$ymMemo', avatar='$avatar', hasZan=$hasZan, circleId=$circleId, circleName='$circleName', isOwner=$isOwner, isAdmin=$isAdmin)"
    }

    companion object {
        /**
         * A fixed ID stops serialization from deriving one from the class shape, so saved
         * instances stay readable while this value is unchanged.
         */
        private const val serialVersionUID = -1080554695148177189L
    }
}
