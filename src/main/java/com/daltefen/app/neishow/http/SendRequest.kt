/*
 * Each method turns one server call into a request: it copies its typed arguments into a new form
 * map and passes that map to OkHttpProxy.post, together with an endpoint constant from HttpUrl,
 * the caller's Context as tag, and the callback. No method returns a value or keeps state between
 * calls, so they can be called in any order. Many calls carry a token string that the caller
 * supplies; this object neither stores nor checks it. Numbers go into the map in one of two ways:
 * as decimal text via toString(), or as boxed values in a HashMap<String, Any?>, which leaves the
 * conversion to the proxy. The two upload methods use OkHttpProxy's upload builder instead and
 * report through an UploadListener.
 */
package com.daltefen.app.neishow.http

import android.content.Context
import android.util.Pair
import com.daltefen.app.base.http.OkHttpProxy
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.listener.UploadListener
import java.io.File

object SendRequest {
    //获取验证码
    fun getCaptcha(
        tag: Context,
        mobile: String,
        callback: OkCallback<*>
    ) {
        // A new map is built on every call, so two requests never share parameters. The keys are
        // the parameter names handed to OkHttpProxy.post, and only mobile is sent here, with no
        // token.
        val map = HashMap<String, String>()
        map["mobile"] = mobile
        // Nothing is returned from here. The callback is passed on to OkHttpProxy.post, so any
        // result or error reaches the caller through it, and the Context goes along as the
        // request's tag.
        OkHttpProxy.post(HttpUrl.getCaptchaUrl, tag, map, callback)
    }

    //检查验证码
    fun checkCaptcha(
        tag: Context,
        mobile: String,
        captcha: String,
        callback: OkCallback<*>
    ) {
        // Sends mobile and captcha together in one request. Neither value is checked for format or
        // emptiness here, so an empty string is sent exactly as it was given.
        val map = HashMap<String, String>()
        map["mobile"] = mobile
        map["captcha"] = captcha
        OkHttpProxy.post(HttpUrl.checkCaptchaUrl, tag, map, callback)
    }

    //手机号注册
    fun userRegister(
        tag: Context,
        mobile: String,
        password: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["mobile"] = mobile
        // The password is put in the map exactly as given; this method does no hashing, trimming
        // or length check.
        map["password"] = password
        // The map has the same two keys that userLogin builds. Only the URL constant separates
        // registration from login.
        OkHttpProxy.post(HttpUrl.userRegisterUrl, tag, map, callback)
    }

    //完善信息1
    fun userRegister1(
        tag: Context,
        token: String,
        nickName: String,
        avatar: String,
        ymMemo: String,
        callback: OkCallback<*>
    ) {
        // The map is typed String?, but every value put into it is a non-null String parameter, so
        // it never holds a null entry.
        val map = HashMap<String, String?>()
        map["token"] = token
        map["nickName"] = nickName
        map["avatar"] = avatar
        map["ymMemo"] = ymMemo
        // This posts to updateUserInfo1Url. userRegister2 below sends ageId and sex to
        // updateUserInfo2Url instead.
        OkHttpProxy.post(HttpUrl.updateUserInfo1Url, tag, map, callback)
    }

    //完善信息2
    fun userRegister2(
        tag: Context,
        token: String,
        ageId: Int,
        sex: Int,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["token"] = token
        // Both Ints become decimal text: ageId 3 is sent as "3" and sex 1 as "1". What each code
        // means is set by the server, not by this method.
        map["ageId"] = ageId.toString()
        map["sex"] = sex.toString()
        OkHttpProxy.post(HttpUrl.updateUserInfo2Url, tag, map, callback)
    }

    //用户登录
    fun userLogin(
        tag: Context,
        mobile: String,
        password: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["mobile"] = mobile
        map["password"] = password
        // The same mobile and password keys as userRegister, posted to userLoginUrl.
        OkHttpProxy.post(HttpUrl.userLoginUrl, tag, map, callback)
    }

    //用户退出登录
    fun userLogout(
        tag: Context,
        token: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Logout sends only the token; no user id goes with it.
        map["token"] = token
        OkHttpProxy.post(HttpUrl.userLogoutUrl, tag, map, callback)
    }

    //用户信息
    fun getUserInfo(
        tag: Context,
        token: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.userInfoUrl, tag, map, callback)
    }

    //根据ID查看用户信息
    fun viewUserInfo(
        tag: Context,
        token: String,
        userId: Long,
        callback: OkCallback<*>
    ) {
        // In this Any? map, userId goes in as a boxed Long, not as text. How it is written into
        // the request is up to OkHttpProxy.post, whereas followUser converts userId with
        // toString() itself.
        val map = HashMap<String, Any?>()
        map["token"] = token
        map["userId"] = userId
        OkHttpProxy.post(HttpUrl.viewUserInfoUrl, tag, map, callback)
    }

    //根据ymCode获取用户ID
    fun getUserId(
        tag: Context,
        ymCode: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // No token is needed: the ymCode alone is sent to look up the user id.
        map["ymCode"] = ymCode
        OkHttpProxy.post(HttpUrl.userIdUrl, tag, map, callback)
    }

    //获取用户标签
    fun getUserLabel(
        tag: Context,
        token: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Like getUserInfo, only the token is sent. The server is left to work out whose labels to
        // return from it.
        map["token"] = token
        OkHttpProxy.post(HttpUrl.getUserLabelUrl, tag, map, callback)
    }

    //更新用户标签
    fun updateUserLabel(
        tag: Context,
        token: String,
        labels: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["token"] = token
        // labels is sent as one string exactly as given. Any joining of several labels must happen
        // before this call.
        map["labels"] = labels
        OkHttpProxy.post(HttpUrl.updateUserLabelUrl, tag, map, callback)
    }

    //上传token
    fun updateAppToken(
        tag: Context,
        userToken: String,
        appToken: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Unlike the other methods, the user's token goes under the key userToken, next to
        // appToken, and the request goes to updateClientIdUrl. A change here must keep both key
        // names.
        map["userToken"] = userToken
        map["appToken"] = appToken
        OkHttpProxy.post(HttpUrl.updateClientIdUrl, tag, map, callback)
    }

    //获取用户贡献值
    fun getUserContribution(
        tag: Context,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        // No token is sent; the lookup is by userId alone, boxed as a Long.
        map["userId"] = userId
        OkHttpProxy.post(HttpUrl.getUserContributionUrl, tag, map, callback)
    }

    //用户消息列表
    fun getUserMsgList(
        tag: Context,
        token: String,
        pageNum: Int,
        pageSize: Int,
        msgType: Int,
        callback: OkCallback<*>
    ) {
        // The paging values and msgType stay boxed Ints in this Any? map. getShowList, by
        // contrast, turns the same kind of values into text.
        val map = HashMap<String, Any?>()
        map["token"] = token
        map["pageNum"] = pageNum
        map["pageSize"] = pageSize
        map["msgType"] = msgType
        OkHttpProxy.post(HttpUrl.userMsgListUrl, tag, map, callback)
    }

    //用户最新消息
    fun getUserLastMsg(
        tag: Context,
        token: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Only the token is sent, with no paging, unlike getUserMsgList.
        map["token"] = token
        OkHttpProxy.post(HttpUrl.userLastMsgUrl, tag, map, callback)
    }

    //更新消息状态
    fun updateUserMsgStatus(
        tag: Context,
        token: String,
        msgId: Long,
        status: Int,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        map["token"] = token
        // msgId goes in as a Long and status as an Int, both unconverted. Which status codes are
        // valid is decided by the server, not here.
        map["msgId"] = msgId
        map["status"] = status
        OkHttpProxy.post(HttpUrl.updateUserMsgUrl, tag, map, callback)
    }

    //删除消息
    fun deleteUserMsg(
        tag: Context,
        token: String,
        msgId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        map["token"] = token
        // This builds the same token and msgId pair as updateUserMsgStatus, but with no status,
        // and posts to the delete endpoint.
        map["msgId"] = msgId
        OkHttpProxy.post(HttpUrl.deleteUserMsgUrl, tag, map, callback)
    }

    //秀列表
    fun getShowList(
        tag: Context,
        token: String,
        pageNum: Int,
        pageSize: Int,
        circleId: Long,
        jh: Int,
        orderType: Int,
        callback: OkCallback<*>
    ) {
        // Every number is converted with toString(), so the map holds only non-null Strings. For
        // example, circleId 12L, jh 0 and orderType 1 are sent as "12", "0" and "1".
        val map = HashMap<String, String>()
        map["token"] = token
        map["pageNum"] = pageNum.toString()
        map["pageSize"] = pageSize.toString()
        map["circleId"] = circleId.toString()
        map["jh"] = jh.toString()
        map["orderType"] = orderType.toString()
        OkHttpProxy.post(HttpUrl.showListUrl, tag, map, callback)
    }

    //用户秀列表
    fun getUserShowList(
        tag: Context,
        token: String,
        userId: Long,
        pageNum: Int,
        pageSize: Int,
        callback: OkCallback<*>
    ) {
        // The parameters come in the order userId, pageNum, pageSize. The order of the put lines
        // has no effect, because a HashMap does not keep insertion order.
        val map = HashMap<String, String>()
        map["token"] = token
        map["pageNum"] = pageNum.toString()
        map["pageSize"] = pageSize.toString()
        map["userId"] = userId.toString()
        OkHttpProxy.post(HttpUrl.userShowListUrl, tag, map, callback)
    }

    //用户总秀数量
    fun getUserShowNum(
        tag: Context,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        // This takes no token, like the other count lookups keyed by userId, and sends userId as a
        // boxed Long.
        map["userId"] = userId
        OkHttpProxy.post(HttpUrl.userShowNumUrl, tag, map, callback)
    }

    //作者信息
    fun getAuthorInfo(
        tag: Context,
        showId: Long,
        token: String,
        callback: OkCallback<*>
    ) {
        // In this signature showId comes before token, the reverse of viewShow and the other show
        // actions. Positional callers must pass the arguments in this order.
        val map = HashMap<String, String>()
        map["showId"] = showId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.authorInfoUrl, tag, map, callback)
    }

    //获取秀的内容
    fun getShowFiles(
        tag: Context,
        showId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // This method and the three after it, up to getShowShareList, send only showId as text,
        // with no token, and differ only in their URL constant.
        map["showId"] = showId.toString()
        OkHttpProxy.post(HttpUrl.showFilesUrl, tag, map, callback)
    }

    //获取秀的评论列表
    fun getShowPingList(
        tag: Context,
        showId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["showId"] = showId.toString()
        OkHttpProxy.post(HttpUrl.showPingUrl, tag, map, callback)
    }

    //获取秀的赞列表
    fun getShowZanList(
        tag: Context,
        showId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["showId"] = showId.toString()
        OkHttpProxy.post(HttpUrl.showZanUrl, tag, map, callback)
    }

    //获取秀的分享列表
    fun getShowShareList(
        tag: Context,
        showId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["showId"] = showId.toString()
        OkHttpProxy.post(HttpUrl.showShareUrl, tag, map, callback)
    }

    //发布秀
    fun createShow(
        tag: Context,
        token: String,
        thumbnail: String,
        title: String,
        type: Int,
        ids: String,
        isAnonymous: Int,
        isMemberOnly: Int,
        files: String,
        callback: OkCallback<*>
    ) {
        // All eight fields are sent as strings. ids and files are passed on unchanged, so any list
        // inside them must already be encoded by the caller. thumbnail is a plain string here, not
        // a File as in uploadPicFile.
        val map = HashMap<String, String>()
        map["token"] = token
        map["thumbnail"] = thumbnail
        map["title"] = title
        map["type"] = type.toString()
        map["ids"] = ids
        // These two Int flags are sent as text, so a value of 1 is sent as "1"; no check limits
        // them to 0 or 1.
        map["isAnonymous"] = isAnonymous.toString()
        map["isMemberOnly"] = isMemberOnly.toString()
        map["files"] = files
        OkHttpProxy.post(HttpUrl.createShowUrl, tag, map, callback)
    }

    //点击浏览秀
    fun viewShow(
        tag: Context,
        token: String,
        showId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Records a view. It has the same showId and token fields as zanShow, shareShow and
        // tipShow, and only the URL differs among them.
        map["showId"] = showId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.viewShowUrl, tag, map, callback)
    }

    //秀评论
    fun pingShow(
        tag: Context,
        token: String,
        showId: Long,
        content: String,
        isAnonymous: Int,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["showId"] = showId.toString()
        map["token"] = token
        // The comment text is sent as given, with no length or emptiness check. isAnonymous
        // follows as decimal text.
        map["content"] = content
        map["isAnonymous"] = isAnonymous.toString()
        OkHttpProxy.post(HttpUrl.pingShowUrl, tag, map, callback)
    }

    //秀点赞
    fun zanShow(
        tag: Context,
        token: String,
        showId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // This has the same two fields as viewShow; what gets recorded depends only on zanShowUrl.
        map["showId"] = showId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.zanShowUrl, tag, map, callback)
    }

    //获取用户评论数和点赞总数
    fun getPingZanNum(
        tag: Context,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        // The counts are read by userId alone, boxed as a Long, with no token.
        map["userId"] = userId
        OkHttpProxy.post(HttpUrl.getPingZanNumUrl, tag, map, callback)
    }

    //设置精华
    fun setShowJH(
        tag: Context,
        token: String,
        showId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Only showId and token are sent; this method passes no jh value, so the server decides
        // the result.
        map["showId"] = showId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.setShowJHUrl, tag, map, callback)
    }

    //圈主删除秀
    fun deleteCircleShow(
        tag: Context,
        token: String,
        showId: Long,
        callback: OkCallback<*>
    ) {
        // deleteCircleShow and deleteOwnerShow build the same two fields. Only deleteShowUrl1
        // versus deleteShowUrl2 decides which delete is requested, so the two constants must not
        // be swapped.
        val map = HashMap<String, String?>()
        map["showId"] = showId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.deleteShowUrl1, tag, map, callback)
    }

    //用户删除秀
    fun deleteOwnerShow(
        tag: Context,
        token: String,
        showId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["showId"] = showId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.deleteShowUrl2, tag, map, callback)
    }

    //秀分享
    fun shareShow(
        tag: Context,
        token: String,
        showId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Same fields as viewShow, posted to shareShowUrl.
        map["showId"] = showId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.shareShowUrl, tag, map, callback)
    }

    //举报秀
    fun tipShow(
        tag: Context,
        token: String,
        showId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Same fields as viewShow, posted to tipShowUrl; no reason text is sent.
        map["showId"] = showId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.tipShowUrl, tag, map, callback)
    }

    //上传图片文件
    fun uploadPicFile(
        tag: Context,
        folder: String,
        file: File,
        uploadListener: UploadListener
    ) {
        // The whole builder chain runs inside try. An exception thrown by url, tag, addParams,
        // file or start is printed and dropped, so the caller never sees it thrown.
        try {
            // The file is added as an android.util.Pair of the field name "Filedata" and the File,
            // next to a folder text parameter. Results come back through uploadListener rather
            // than through an OkCallback.
            OkHttpProxy.upload().url(HttpUrl.FILE_SERVER_PIC_UPLOAD)
                .tag(tag)
                .addParams("folder", folder)
                .file(Pair("Filedata", file))
                .start(uploadListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //上传视频文件
    fun uploadVideoFile(
        tag: Context,
        folder: String,
        file: File,
        uploadListener: UploadListener
    ) {
        try {
            // This is the same chain as uploadPicFile; only the FILE_SERVER_VIDEO_UPLOAD URL
            // differs. A change to the upload fields has to be made in both methods.
            OkHttpProxy.upload().url(HttpUrl.FILE_SERVER_VIDEO_UPLOAD)
                .tag(tag)
                .addParams("folder", folder)
                .file(Pair("Filedata", file))
                .start(uploadListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //创建圈子
    fun createUserCircle(
        tag: Context,
        token: String,
        name: String,
        image: String,
        catalog: Int,
        maxNum: Int,
        memo: String,
        price: Int,
        callback: OkCallback<*>
    ) {
        // catalog, maxNum and price are Ints sent as decimal text; for example, price 0 is sent as
        // "0". No range check is made here, and image is a string, not a file.
        val map = HashMap<String, String>()
        map["token"] = token
        map["name"] = name
        map["image"] = image
        map["catalog"] = catalog.toString()
        map["maxNum"] = maxNum.toString()
        map["memo"] = memo
        map["price"] = price.toString()
        OkHttpProxy.post(HttpUrl.createUserCircleUrl, tag, map, callback)
    }

    //用户加入的圈子列表
    fun listUserCircle(
        tag: Context,
        token: String,
        name: String,
        callback: OkCallback<*>
    ) {
        // listUserCircle and searchUserCircle build the same token and name fields and differ only
        // in their URL. name is sent even when it is empty.
        val map = HashMap<String, String?>()
        map["token"] = token
        map["name"] = name
        OkHttpProxy.post(HttpUrl.listUserCircleUrl, tag, map, callback)
    }

    //圈子详情
    fun getUserCircleInfo(
        tag: Context,
        token: String,
        circleId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Reads the circle's details by circleId and token, the same fields as checkCircleMember.
        map["circleId"] = circleId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.userCircleInfoUrl, tag, map, callback)
    }

    //检查是否是圈子成员
    fun checkCircleMember(
        tag: Context,
        token: String,
        circleId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Same fields as getUserCircleInfo; only checkCircleMemberUrl makes it a membership check.
        map["circleId"] = circleId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.checkCircleMemberUrl, tag, map, callback)
    }

    //搜索圈子
    fun searchUserCircle(
        tag: Context,
        token: String,
        name: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // Same map as listUserCircle, posted to searchUserCircleUrl.
        map["name"] = name
        OkHttpProxy.post(HttpUrl.searchUserCircleUrl, tag, map, callback)
    }

    //搜索圈子名
    fun searchCircleName(
        tag: Context,
        keyword: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        // This takes no token, only the keyword, which is sent unchanged.
        map["keyword"] = keyword
        OkHttpProxy.post(HttpUrl.searchCircleNameUrl, tag, map, callback)
    }

    //解散圈子
    fun destroyUserCircle(
        tag: Context,
        token: String,
        circleId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // circleId is sent as text, so 7L goes out as "7"; the method itself does not confirm the
        // action.
        map["circleId"] = circleId.toString()
        OkHttpProxy.post(HttpUrl.destroyUserCircleUrl, tag, map, callback)
    }

    //转让圈子
    fun transferUserCircle(
        tag: Context,
        token: String,
        circleId: Long,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // circleId and userId are both sent as decimal text next to the token.
        map["circleId"] = circleId.toString()
        map["userId"] = userId.toString()
        OkHttpProxy.post(HttpUrl.transferUserCircleUrl, tag, map, callback)
    }

    //热门圈子
    fun listHotCircle(
        tag: Context,
        token: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        // Only the token is sent; there are no paging or filter fields.
        map["token"] = token
        OkHttpProxy.post(HttpUrl.listHotCircleUrl, tag, map, callback)
    }

    //获取用户圈子数量
    fun getCircleNum(
        tag: Context,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        // The count is looked up by userId alone, boxed as a Long, with no token.
        map["userId"] = userId
        OkHttpProxy.post(HttpUrl.getCircleNumUrl, tag, map, callback)
    }

    //加入圈子
    fun joinUserCircle(
        tag: Context,
        token: String,
        circleId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // joinUserCircle and leaveUserCircle build the same two fields; the URL alone decides join
        // or leave.
        map["circleId"] = circleId.toString()
        OkHttpProxy.post(HttpUrl.joinUserCircleUrl, tag, map, callback)
    }

    //退出圈子
    fun leaveUserCircle(
        tag: Context,
        token: String,
        circleId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        map["circleId"] = circleId.toString()
        OkHttpProxy.post(HttpUrl.leaveUserCircleUrl, tag, map, callback)
    }

    //提升圈子成员角色
    fun upgradeCircleRole(
        tag: Context,
        token: String,
        circleId: Long,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // upgradeCircleRole, degradeCircleRole and removeCircleMember send identical fields, so
        // only the URL constant decides which action the server takes.
        map["circleId"] = circleId.toString()
        map["userId"] = userId.toString()
        OkHttpProxy.post(HttpUrl.upgradeCircleRoleUrl, tag, map, callback)
    }

    //降低圈子成员角色
    fun degradeCircleRole(
        tag: Context,
        token: String,
        circleId: Long,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // Same fields as upgradeCircleRole; no target role is sent, only the degrade URL.
        map["circleId"] = circleId.toString()
        map["userId"] = userId.toString()
        OkHttpProxy.post(HttpUrl.degradeCircleRoleUrl, tag, map, callback)
    }

    //移除圈子成员
    fun removeCircleMember(
        tag: Context,
        token: String,
        circleId: Long,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // Same fields again; removal is chosen only by removeCircleMemberUrl.
        map["circleId"] = circleId.toString()
        map["userId"] = userId.toString()
        OkHttpProxy.post(HttpUrl.removeCircleMemberUrl, tag, map, callback)
    }

    //禁言圈子成员
    fun shieldCircleMember(
        tag: Context,
        token: String,
        circleId: Long,
        userId: Long,
        endTime: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        map["circleId"] = circleId.toString()
        map["userId"] = userId.toString()
        // endTime is a String passed on as given. Its format is set between the caller and the
        // server and is not checked here.
        map["endTime"] = endTime
        OkHttpProxy.post(HttpUrl.shieldCircleMemberUrl, tag, map, callback)
    }

    //解除禁言
    fun unShieldCircleMember(
        tag: Context,
        token: String,
        circleId: Long,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        map["circleId"] = circleId.toString()
        map["userId"] = userId.toString()
        // Same three fields as removeCircleMember, with no endTime, posted to the unshield URL.
        OkHttpProxy.post(HttpUrl.unShieldCircleMemberUrl, tag, map, callback)
    }

    //获取圈子成员
    fun getCircleMembers(
        tag: Context,
        token: String,
        circleId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // Members are fetched with circleId and token, with no paging fields.
        map["circleId"] = circleId.toString()
        OkHttpProxy.post(HttpUrl.getCircleMembersUrl, tag, map, callback)
    }

    //创建聊天群
    fun createUserGroup(
        tag: Context,
        token: String,
        name: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // The group name is sent as given; no members are added here, see addGroupMember.
        map["name"] = name
        OkHttpProxy.post(HttpUrl.createUserGroupUrl, tag, map, callback)
    }

    //群聊列表
    fun listUserGroup(
        tag: Context,
        token: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        // Only the token is sent to list the groups.
        map["token"] = token
        OkHttpProxy.post(HttpUrl.listUserGroupUrl, tag, map, callback)
    }

    //解散聊天群
    fun destroyUserGroup(
        tag: Context,
        token: String,
        groupId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        map["groupId"] = groupId.toString()
        // destroyUserGroup posts to dissolveUserGroupUrl, and groupId goes out as text.
        OkHttpProxy.post(HttpUrl.dissolveUserGroupUrl, tag, map, callback)
    }

    //转让聊天群
    fun transferUserGroup(
        tag: Context,
        token: String,
        groupId: Long,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        map["groupId"] = groupId.toString()
        // groupId and userId are both converted with toString() before being sent.
        map["userId"] = userId.toString()
        OkHttpProxy.post(HttpUrl.transferUserGroupUrl, tag, map, callback)
    }

    //查询聊天群所有成员
    fun listGroupMember(
        tag: Context,
        groupId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        // This takes no token; groupId goes in as a boxed Long.
        map["groupId"] = groupId
        OkHttpProxy.post(HttpUrl.listGroupMemberUrl, tag, map, callback)
    }

    //添加聊天群成员
    fun addGroupMember(
        tag: Context,
        token: String,
        groupId: Long,
        userIds: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        map["groupId"] = groupId.toString()
        // userIds is one string as given, so several ids must be joined by the caller in whatever
        // form the server expects.
        map["userIds"] = userIds
        OkHttpProxy.post(HttpUrl.addGroupMemberUrl, tag, map, callback)
    }

    //加入群聊
    fun joinUserGroup(
        tag: Context,
        token: String,
        groupId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // joinUserGroup and leaveUserGroup send the same token and groupId pair to different URLs.
        map["groupId"] = groupId.toString()
        OkHttpProxy.post(HttpUrl.joinUserGroupUrl, tag, map, callback)
    }

    //更新群聊昵称
    fun setGroupMemberNickName(
        tag: Context,
        token: String,
        groupId: Long,
        nickName: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        map["groupId"] = groupId.toString()
        // The nickname is sent unchanged next to groupId and token.
        map["nickName"] = nickName
        OkHttpProxy.post(HttpUrl.setGroupMemberNameUrl, tag, map, callback)
    }

    //退出群聊
    fun leaveUserGroup(
        tag: Context,
        token: String,
        groupId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        // Same fields as joinUserGroup, posted to leaveUserGroupUrl.
        map["groupId"] = groupId.toString()
        OkHttpProxy.post(HttpUrl.leaveUserGroupUrl, tag, map, callback)
    }

    //创建微信订单
    fun createWxOrder(
        tag: Context,
        token: String,
        cardId: Int,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        map["token"] = token
        // createWxOrder and createZfbOrder send the same token and boxed Int cardId; only the
        // order URL differs.
        map["cardId"] = cardId
        OkHttpProxy.post(HttpUrl.createWxOrderUrl, tag, map, callback)
    }

    //创建支付宝订单
    fun createZfbOrder(
        tag: Context,
        token: String,
        cardId: Int,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        map["token"] = token
        // Same map as createWxOrder; only createZfbOrderUrl chooses this payment path.
        map["cardId"] = cardId
        OkHttpProxy.post(HttpUrl.createZfbOrderUrl, tag, map, callback)
    }

    //获取用户收入账单列表
    fun getIncomeHistoryList(
        tag: Context,
        token: String,
        pageNum: Int,
        pageSize: Int,
        callback: OkCallback<*>
    ) {
        // The four history lists share this shape: token plus paging Ints kept boxed in an Any?
        // map. Only the URL differs among them.
        val map = HashMap<String, Any?>()
        map["token"] = token
        map["pageNum"] = pageNum
        map["pageSize"] = pageSize
        OkHttpProxy.post(HttpUrl.incomeHistoryListUrl, tag, map, callback)
    }

    //获取用户支出账单列表
    fun getOutcomeHistoryList(
        tag: Context,
        token: String,
        pageNum: Int,
        pageSize: Int,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        map["token"] = token
        // Same token and paging map as getIncomeHistoryList.
        map["pageNum"] = pageNum
        map["pageSize"] = pageSize
        OkHttpProxy.post(HttpUrl.outcomeHistoryListUrl, tag, map, callback)
    }

    //获取用户充值账单列表
    fun getRechargeHistoryList(
        tag: Context,
        token: String,
        pageNum: Int,
        pageSize: Int,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        map["token"] = token
        // Same token and paging map, posted to rechargeHistoryListUrl.
        map["pageNum"] = pageNum
        map["pageSize"] = pageSize
        OkHttpProxy.post(HttpUrl.rechargeHistoryListUrl, tag, map, callback)
    }

    //获取提现账单列表
    fun getUserCashHistoryList(
        tag: Context,
        token: String,
        pageNum: Int,
        pageSize: Int,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        map["token"] = token
        // Same token and paging map, posted to cashHistoryListUrl.
        map["pageNum"] = pageNum
        map["pageSize"] = pageSize
        OkHttpProxy.post(HttpUrl.cashHistoryListUrl, tag, map, callback)
    }

    //获取用户账户信息
    fun getUserTotalAccountInfo(
        tag: Context,
        token: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        // Only the token is sent to fetch the account totals.
        map["token"] = token
        OkHttpProxy.post(HttpUrl.userTotalAccountUrl, tag, map, callback)
    }

    //用户的关注数
    fun getFollowNum(
        tag: Context,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        // The count is looked up by userId alone, boxed, with no token, like getFansNum.
        map["userId"] = userId
        OkHttpProxy.post(HttpUrl.followNumUrl, tag, map, callback)
    }

    //用户的粉丝数
    fun getFansNum(
        tag: Context,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        // Same single boxed userId as getFollowNum, posted to fansNumUrl.
        map["userId"] = userId
        OkHttpProxy.post(HttpUrl.fansNumUrl, tag, map, callback)
    }

    //发起约会
    fun createUserDate(
        tag: Context,
        token: String,
        userId: Long,
        dating: String,
        num: Int,
        money: Int,
        callback: OkCallback<*>
    ) {
        // num and money are Ints sent as text, so money 100 is sent as "100". dating and userId go
        // with them, and no value is checked here.
        val map = HashMap<String, String>()
        map["token"] = token
        map["userId"] = userId.toString()
        map["dating"] = dating
        map["num"] = num.toString()
        map["money"] = money.toString()
        OkHttpProxy.post(HttpUrl.createUserDateUrl, tag, map, callback)
    }

    //接受约会
    fun acceptUserDate(
        tag: Context,
        token: String,
        dateId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["token"] = token
        // acceptUserDate and rejectUserDate send the same token and dateId; only the URL decides
        // accept or reject.
        map["dateId"] = dateId.toString()
        OkHttpProxy.post(HttpUrl.acceptUserDateUrl, tag, map, callback)
    }

    //拒绝约会
    fun rejectUserDate(
        tag: Context,
        token: String,
        dateId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["token"] = token
        map["dateId"] = dateId.toString()
        OkHttpProxy.post(HttpUrl.rejectUserDateUrl, tag, map, callback)
    }

    //追加费用
    fun addDateMoney(
        tag: Context,
        token: String,
        dateId: Long,
        money: Int,
        dateTime: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        map["token"] = token
        // Sends the extra money as text together with a dateTime string that is passed on
        // unchecked.
        map["dateId"] = dateId.toString()
        map["money"] = money.toString()
        map["dateTime"] = dateTime
        OkHttpProxy.post(HttpUrl.addDateMoneyUrl, tag, map, callback)
    }

    //取消约会
    fun cancelDate(
        tag: Context,
        token: String,
        dateId: Long,
        reason: String,
        callback: OkCallback<*>
    ) {
        // cancelDate and finishDate build the same token, reason and dateId map, and reason may be
        // empty. Only the URL separates cancelling from finishing.
        val map = HashMap<String, String?>()
        map["token"] = token
        map["reason"] = reason
        map["dateId"] = dateId.toString()
        OkHttpProxy.post(HttpUrl.cancelDateInfoUrl, tag, map, callback)
    }

    //标记约会完成
    fun finishDate(
        tag: Context,
        token: String,
        dateId: Long,
        reason: String,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String?>()
        map["token"] = token
        map["reason"] = reason
        map["dateId"] = dateId.toString()
        OkHttpProxy.post(HttpUrl.finishDateInfoUrl, tag, map, callback)
    }

    //我的约会列表
    fun listMyDate(
        tag: Context,
        token: String,
        pageSize: Int,
        pageNum: Int,
        callback: OkCallback<*>
    ) {
        // The parameters come in the order pageSize, pageNum, the opposite of
        // getIncomeHistoryList. A positional call such as listMyDate(ctx, t, 1, 20, cb) asks for
        // page 20 with a size of 1.
        val map = HashMap<String, String>()
        map["token"] = token
        map["pageSize"] = pageSize.toString()
        map["pageNum"] = pageNum.toString()
        OkHttpProxy.post(HttpUrl.listMyDateUrl, tag, map, callback)
    }

    //用户的约会列表
    fun listUserDate(
        tag: Context,
        token: String,
        pageSize: Int,
        pageNum: Int,
        callback: OkCallback<*>
    ) {
        // The same pageSize-then-pageNum parameter order as listMyDate applies here.
        val map = HashMap<String, String>()
        map["token"] = token
        map["pageSize"] = pageSize.toString()
        map["pageNum"] = pageNum.toString()
        OkHttpProxy.post(HttpUrl.listUserDateUrl, tag, map, callback)
    }

    //约会列表
    fun listDate(
        tag: Context,
        token: String,
        pageSize: Int,
        pageNum: Int,
        callback: OkCallback<*>
    ) {
        // The same pageSize-then-pageNum order again; only listDateUrl differs.
        val map = HashMap<String, String>()
        map["token"] = token
        map["pageSize"] = pageSize.toString()
        map["pageNum"] = pageNum.toString()
        OkHttpProxy.post(HttpUrl.listDateUrl, tag, map, callback)
    }

    //用户约会详情
    fun viewDateInfo(
        tag: Context,
        token: String,
        dateId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // The details are read by dateId and token, with dateId sent as text.
        map["token"] = token
        map["dateId"] = dateId.toString()
        OkHttpProxy.post(HttpUrl.viewDateInfoUrl, tag, map, callback)
    }

    //关注列表
    fun getFollowList(
        tag: Context,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, Any?>()
        // The list is read by userId alone, boxed, with no token or paging.
        map["userId"] = userId
        OkHttpProxy.post(HttpUrl.followListUrl, tag, map, callback)
    }

    //关注用户
    fun followUser(
        tag: Context,
        token: String,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // followUser, unFollowUser and checkFollowStatus send the same userId and token fields;
        // the URL alone decides the action.
        map["userId"] = userId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.followUserUrl, tag, map, callback)
    }

    //取消关注
    fun unFollowUser(
        tag: Context,
        token: String,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Same two fields as followUser, posted to unFollowUserUrl.
        map["userId"] = userId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.unFollowUserUrl, tag, map, callback)
    }

    //检查是否已经关注用户
    fun checkFollowStatus(
        tag: Context,
        token: String,
        userId: Long,
        callback: OkCallback<*>
    ) {
        val map = HashMap<String, String>()
        // Same two fields again. The status comes back only through the callback; this method
        // returns nothing.
        map["userId"] = userId.toString()
        map["token"] = token
        OkHttpProxy.post(HttpUrl.checkFollowStatusUrl, tag, map, callback)
    }
}
