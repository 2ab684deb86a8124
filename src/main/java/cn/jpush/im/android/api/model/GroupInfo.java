package cn.jpush.im.android.api.model;

public abstract class GroupInfo {
    protected int noDisturb;

    /** @return 1 when notifications of the group are muted */
    public int getNoDisturb() {
        return noDisturb;
    }
}
