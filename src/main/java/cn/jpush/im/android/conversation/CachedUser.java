package cn.jpush.im.android.conversation;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.callbacks.JsonUtils;

import java.util.Map;

/**
 * A user as this client keeps it; the server sends it as json with these field names.
 */
public class CachedUser extends UserInfo {
    private String userName;
    private String appKey;
    private String noteText;
    private String signature;
    private String birthday;
    private String region;
    private String address;
    private Gender gender;
    private String genderString;
    private int star;
    private int blacklist;
    private boolean friend;
    /** the user's extras, as json */
    private String extra;
    private int status;
    private int syncFlag;
    private boolean markFlag;
    private int blockFlag;
    private String sortKey;
    private String thumbUrl;

    /** @return the note name (when asked for and set), else the nickname, else the user name */
    public String getDisplayName(boolean withNoteName) {
        if (withNoteName && !TextUtils.isEmpty(notename)) {
            return notename;
        }
        return TextUtils.isEmpty(nickname) ? userName : nickname;
    }

    /** Takes the profile of the partial user; birthday and note only when they were updated. */
    public void updateFrom(CachedUser user, boolean backgroundUpdated, boolean birthdayUpdated, boolean cardInfoUpdated) {
        nickname = user.nickname;
        signature = user.signature;
        region = user.region;
        address = user.address;
        gender = user.gender;
        genderString = user.genderString;
        avatar = user.avatar;
        extra = user.extra;
        mTime = user.mTime;
        if (birthdayUpdated) {
            birthday = user.birthday;
        }
        if (cardInfoUpdated) {
            notename = user.notename;
            noteText = user.noteText;
        }
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNotename(String notename) {
        this.notename = notename;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getGenderString() {
        return genderString;
    }

    public void setGenderString(String genderString) {
        this.genderString = genderString;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(int blacklist) {
        this.blacklist = blacklist;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setUserExtras(Map<String, String> extras) {
        this.extra = extras == null ? null : JsonUtils.toJson(extras);
    }

    public void setMTime(int mTime) {
        this.mTime = mTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSyncFlag(int syncFlag) {
        this.syncFlag = syncFlag;
    }

    public void setMarkFlag(boolean markFlag) {
        this.markFlag = markFlag;
    }

    public void setBlockFlag(int blockFlag) {
        this.blockFlag = blockFlag;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
}
