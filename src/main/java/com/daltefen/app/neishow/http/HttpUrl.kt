/*
 * Builds every server address the app uses from a single host string. Each property is a getter,
 * so the host is read again from the neishow.host system property on every access, and a change to
 * that property affects every URL read afterwards. API endpoints are the host plus /nShow plus a
 * controller and action path. File ids go through getImageUrl or getVideoUrl, which pass absolute
 * http(s) links through unchanged and otherwise decode the id onto the /down download base.
 * Streaming ids use a separate fixed rtmp base that does not follow the host property.
 */
package com.daltefen.app.neishow.http

import com.daltefen.app.base.utils.Base64Util
import java.net.URLDecoder

/**
 * Keeps no mutable state of its own: every URL except the rtmp base is computed when read, so no
 * value here is cached between calls.
 */
object HttpUrl {

    // 服务器地址取自系统属性neishow.host（例如http://127.0.0.1:8080），未设置时为设备上的固定地址
    val HOST: String
        get() = System.getProperty("neishow.host") ?: "http://203.0.113.10:8080"

    private val ROOT_URL get() = "$HOST/nShow"

    /**
     * Base onto which decoded file ids are appended; it is private, so outside code reaches it
     * only through getImageUrl and getVideoUrl.
     */
    private val FILE_SERVER_DOWNLOAD get() = "$HOST/down"

    /**
     * Upload endpoints sit on the file server path, outside the /nShow API root, and pictures and
     * videos post to different actions (upload3 versus upload).
     */
    val FILE_SERVER_PIC_UPLOAD get() = "$HOST/fileserver/file/upload3"
    val FILE_SERVER_VIDEO_UPLOAD get() = "$HOST/fileserver/file/upload"
    private val FILE_SERVER_PREVIEW get() = "$HOST/fileserver/file/preview"

    /**
     * A const rather than a getter, so it ignores neishow.host and keeps the same server whatever
     * HOST resolves to.
     */
    private const val FILE_SERVER_VOD = "rtmp://203.0.113.10/oflaDemo"

    /**
     * Resolves an image id to a fetchable URL. An id starting with http: or https:, in any letter
     * case, is returned unchanged. Any other id is Base64-decoded by Base64Util, then
     * percent-decoded as UTF-8, and joined to the download base with a slash. For example, if the
     * Base64 text decodes to "img%2Fa.jpg", the result is HOST + "/down/img/a.jpg". URLDecoder
     * also turns "+" into a space and throws IllegalArgumentException on a malformed percent
     * escape.
     */
    fun getImageUrl(fid: String):String {
        return if(fid.startsWith("http:",ignoreCase = true) || fid.startsWith("https:",ignoreCase = true)) {
            fid
        }else {
            FILE_SERVER_DOWNLOAD + "/" + URLDecoder.decode(Base64Util.getDecodeString(fid), "UTF-8")
        }
    }

    /**
     * Resolves video ids step for step like getImageUrl, against the same /down base, so a change
     * to one method's decoding must be repeated here to keep both kinds of id resolving alike.
     */
    fun getVideoUrl(fid: String):String {
        return if(fid.startsWith("http:",ignoreCase = true) || fid.startsWith("https:",ignoreCase = true)) {
            fid
        }else {
            FILE_SERVER_DOWNLOAD + "/" + URLDecoder.decode(Base64Util.getDecodeString(fid), "UTF-8")
        }
    }

    /**
     * Unlike the two methods above, the id is neither decoded nor checked for an http(s) prefix;
     * it is appended raw, so id "abc" gives the rtmp base plus "/abc".
     */
    fun getVodUrl(fid: String):String {
        return FILE_SERVER_VOD + "/" + fid
    }

    // 用户登录
    val userLoginUrl: String
        get() = "$ROOT_URL/userInfo/login"

    // 用户退出
    val userLogoutUrl: String
        get() = "$ROOT_URL/userInfo/logout"

    // 用户注册
    val userRegisterUrl: String
        get() = "$ROOT_URL/userInfo/register"

    // 根据用户ymCode获取用户ID
    val userIdUrl: String
        get() = "$ROOT_URL/userInfo/getUserIdByYmCode"

    //更新介个人资料1(不包括认证信息)
    val updateUserInfo1Url: String
        get() = "$ROOT_URL/userInfo/updateUserInfo1"

    //更新个人资料2(只包括认证信息)
    val updateUserInfo2Url: String
        get() = "$ROOT_URL/userInfo/updateUserInfo2"

    //获取用户基本信息
    val userInfoUrl: String
        get() = "$ROOT_URL/userInfo/getUserInfo"

    //获取用户其他信息
    val viewUserInfoUrl: String
        get() = "$ROOT_URL/userInfo/viewUserInfo"

    //更新用户客户端ID
    val updateClientIdUrl: String
        get() = "$ROOT_URL/userInfo/updateAppToken"

    //根据用户ID获取其发布的演示列表
    val userShowListUrl: String
        get() = "$ROOT_URL/ruiShow/listByUserId"

    //获取演示列表
    val showListUrl: String
        get() = "$ROOT_URL/ruiShow/list"

    //展示指定的演示
    val viewShowUrl: String
        get() = "$ROOT_URL/ruiShow/view"

    //创建演示
    val createShowUrl: String
        get() = "$ROOT_URL/ruiShow/create"

    //删除用户自己的演示
    val deleteShowUrl1: String
        get() = "$ROOT_URL/ruiShow/delete"

    //发布者删除演示
    val deleteShowUrl2: String
        get() = "$ROOT_URL/ruiShow/deleteByPoster"

    //分享演示
    val shareShowUrl: String
        get() = "$ROOT_URL/ruiShow/share"

    //展示演示详情
    val showDetailUrl: String
        get() = "$ROOT_URL/ruiShow/detail"

    //赞演示
    val zanShowUrl: String
        get() = "$ROOT_URL/ruiShow/zan"

    //踩演示
    val pingShowUrl: String
        get() = "$ROOT_URL/ruiShow/ping"

    //打赏演示
    val tipShowUrl: String
        get() = "$ROOT_URL/ruiShow/tip"

    //将演示设置成精华演示或取消
    val setShowJHUrl: String
        get() = "$ROOT_URL/ruiShow/setJingHuaFlag"

    //获取赞数、踩数
    val getPingZanNumUrl: String
        get() = "$ROOT_URL/ruiShow/getPingZanNum"

    //获取某用户发布的演示数
    val userShowNumUrl: String
        get() = "$ROOT_URL/ruiShow/getShowNumByUserId"

    //创建微信订单记录
    val createWxOrderUrl: String
        get() = "$ROOT_URL/orderInfo/createWxOrder"

    //创建支付宝订单记录
    val createZfbOrderUrl: String
        get() = "$ROOT_URL/orderInfo/createZfbOrder"

    //获取验证码
    val getCaptchaUrl: String
        get() = "$ROOT_URL/system/getCaptcha"

    //获取某用户累积账户资金
    val userTotalAccountUrl: String
        get() = "$ROOT_URL/userTotalAccount/viewInfo"

    //校验验证码
    val checkCaptchaUrl: String
        get() = "$ROOT_URL/system/checkCaptcha"

    //查看某演示的文件列表
    val showFilesUrl: String
        get() = "$ROOT_URL/showFile/list"

    //查看某演示的赞列表
    val showZanUrl: String
        get() = "$ROOT_URL/showZan/list"

    //查看某演示的评论列表
    val showPingUrl: String
        get() = "$ROOT_URL/showPing/list"

    //查看某演示的分享列表
    val showShareUrl: String
        get() = "$ROOT_URL/showShare/list"

    //获取历史消息列表
    val userMsgListUrl: String
        get() = "$ROOT_URL/userMsg/list"

    //获取上次历史消息列表
    val userLastMsgUrl: String
        get() = "$ROOT_URL/userMsg/last"

    //清除指定的历史消息
    val deleteUserMsgUrl: String
        get() = "$ROOT_URL/userMsg/remove"

    //更新消息的状态
    val updateUserMsgUrl: String
        get() = "$ROOT_URL/userMsg/updateStatus"

    //查看充值历史列表
    val rechargeHistoryListUrl: String
        get() = "$ROOT_URL/userRechargeHistory/list"

    //查看提现历史列表
    val cashHistoryListUrl: String
        get() = "$ROOT_URL/userCashHistory/list"

    //查看收入历史列表
    val incomeHistoryListUrl: String
        get() = "$ROOT_URL/userIncomeHistory/list"

    //查看支出历史列表
    val outcomeHistoryListUrl: String
        get() = "$ROOT_URL/userOutcomeHistory/list"

    //检查用户是否关注了指定用户
    val checkFollowStatusUrl: String
        get() = "$ROOT_URL/follow/checkFollowStatus"

    //关注用户
    val followUserUrl: String
        get() = "$ROOT_URL/follow/follow"

    //取消关注用户
    val unFollowUserUrl: String
        get() = "$ROOT_URL/follow/unFollow"

    //获取用户的关注列表
    val followListUrl: String
        get() = "$ROOT_URL/follow/list"

    //获取用户的关注数
    val followNumUrl: String
        get() = "$ROOT_URL/follow/getFollowNum"

    //获取用户的粉丝数
    val fansNumUrl: String
        get() = "$ROOT_URL/follow/getFansNum"

    /**
     * Label list endpoint on the same userLabel controller as the update endpoint below.
     */
    val getUserLabelUrl: String
        get() = "$ROOT_URL/userLabel/list"

    //更新自己的标签
    val updateUserLabelUrl: String
        get() = "$ROOT_URL/userLabel/update"

    //查看某用户的贡献
    val getUserContributionUrl: String
        get() = "$ROOT_URL/userContribution/getUserContribution"

    //查看某用户的圈子数
    val getCircleNumUrl: String
        get() = "$ROOT_URL/userCircle/getCircleNumByUserId"

    //查看热门圈
    val listHotCircleUrl: String
        get() = "$ROOT_URL/userCircle/listHotCircle"

    //搜索圈
    val searchUserCircleUrl: String
        get() = "$ROOT_URL/userCircle/search"

    //create user circle
    val createUserCircleUrl: String
        get() = "$ROOT_URL/userCircle/create"

    //get user created or joined circle list
    val listUserCircleUrl: String
        get() = "$ROOT_URL/userCircle/list"

    //transfer a  circle's ownership to another user
    val transferUserCircleUrl: String
        get() = "$ROOT_URL/userCircle/transfer"

    //destroy a circle
    val destroyUserCircleUrl: String
        get() = "$ROOT_URL/userCircle/destroy"

    //查看某圈子详情
    val userCircleInfoUrl: String
        get() = "$ROOT_URL/userCircle/info"

    //create a group
    val createUserGroupUrl: String
        get() = "$ROOT_URL/userGroup/create"

    //get user created or joined group list
    val listUserGroupUrl: String
        get() = "$ROOT_URL/userGroup/list"

    //transfer a group's ownership to another user
    val transferUserGroupUrl: String
        get() = "$ROOT_URL/userGroup/transfer"

    //destroy a group
    val dissolveUserGroupUrl: String
        get() = "$ROOT_URL/userGroup/destroy"

    //搜索圈子名称列表
    val searchCircleNameUrl: String
        get() = "$ROOT_URL/userCircle/getCircleNameList"

    //邀请用户加入讨论列表
    val addGroupMemberUrl: String
        get() = "$ROOT_URL/groupMember/add"

    //加入讨论列表
    val joinUserGroupUrl: String
        get() = "$ROOT_URL/groupMember/join"

    //离开讨论列表
    val leaveUserGroupUrl: String
        get() = "$ROOT_URL/groupMember/leave"

    //获取讨论列表成员
    val listGroupMemberUrl: String
        get() = "$ROOT_URL/groupMember/list"

    //设置自己在讨论列表的昵称
    val setGroupMemberNameUrl: String
        get() = "$ROOT_URL/groupMember/setNickName"

    //check if a user join a circle or not
    val checkCircleMemberUrl: String
        get() = "$ROOT_URL/circleMember/check"

    //join a circle
    val joinUserCircleUrl: String
        get() = "$ROOT_URL/circleMember/join"

    //leave a circle
    val leaveUserCircleUrl: String
        get() = "$ROOT_URL/circleMember/leave"

    //从某圈子中删除某成员(管理员)
    val removeCircleMemberUrl: String
        get() = "$ROOT_URL/circleMember/remove"

    //查看某圈子的成员列表
    val getCircleMembersUrl: String
        get() = "$ROOT_URL/circleMember/list"

    //屏蔽某圈子的成员
    val shieldCircleMemberUrl: String
        get() = "$ROOT_URL/circleMember/shield"

    //取消屏蔽某圈子的成员
    val unShieldCircleMemberUrl: String
        get() = "$ROOT_URL/circleMember/unShield"

    //将某圈子的成员提升权限
    val upgradeCircleRoleUrl: String
        get() = "$ROOT_URL/circleMember/upgrade"

    //将某圈子的成员降级权限
    val degradeCircleRoleUrl: String
        get() = "$ROOT_URL/circleMember/degrade"

    //获取认证资料
    val authorInfoUrl: String
        get() = "$ROOT_URL/userBase/getAuthorInfoByShowId"

    //创建约见
    val createUserDateUrl: String
        get() = "$ROOT_URL/userDate/create"

    /**
     * All endpoints from here to the end share the userDate controller path and differ only in the
     * last segment, which names the action.
     */
    val listDateUrl: String
        get() = "$ROOT_URL/userDate/listDate"

    /**
     * listDate, listMyDate and listUserDate are three distinct server actions, so the right one
     * must be picked by path, not by a parameter on a shared URL.
     */
    val listMyDateUrl: String
        get() = "$ROOT_URL/userDate/listMyDate"

    val listUserDateUrl: String
        get() = "$ROOT_URL/userDate/listUserDate"

    val viewDateInfoUrl: String
        get() = "$ROOT_URL/userDate/view"

    /**
     * Accept and reject are separate endpoints rather than one endpoint with a flag.
     */
    val acceptUserDateUrl: String
        get() = "$ROOT_URL/userDate/accept"

    val rejectUserDateUrl: String
        get() = "$ROOT_URL/userDate/reject"

    val cancelDateInfoUrl: String
        get() = "$ROOT_URL/userDate/cancel"

    val finishDateInfoUrl: String
        get() = "$ROOT_URL/userDate/finish"

    /**
     * Like every getter here, this is rebuilt from HOST on each read, so a caller that stores the
     * string keeps the old host if neishow.host later changes.
     */
    val addDateMoneyUrl: String
        get() = "$ROOT_URL/userDate/addMoney"
}
