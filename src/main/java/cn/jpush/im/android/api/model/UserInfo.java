/*
 * Abstract user record with id, names, avatar path, a no-disturb flag and mTime, plus enums for
 * the editable fields and gender.
 */
package cn.jpush.im.android.api.model;

import java.io.File;

public abstract class UserInfo {
    protected long userID;
    protected String nickname;
    protected String notename;
    protected String avatar;
    protected int noDisturb;
    protected int mTime;

    /** @return the local file of the avatar, or null when there is none */
    public File getAvatarFile() {
        // The avatar field holds a local path, and the File is created without checking that it
        // exists.
        return avatar == null ? null : new File(avatar);
    }

    public String getNotename() {
        return notename;
    }

    public String getNickname() {
        return nickname;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public int getmTime() {
        return mTime;
    }

    public long getUserID() {
        return userID;
    }

    public enum Field {
        extras, address, birthday, gender, region, nickname, signature
    }

    public enum Gender {
        unknown, male, female;

        public static Gender get(int ordinal) {
            // Ordinal 0 and any out-of-range value fall back to unknown: get(1) gives male, while
            // get(3) or get(-1) gives unknown.
            return ordinal > 0 && ordinal < values().length ? values()[ordinal] : unknown;
        }
    }
}
