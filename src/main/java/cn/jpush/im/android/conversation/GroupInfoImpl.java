package cn.jpush.im.android.conversation;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.callbacks.FeatureSwitch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A group as this client keeps it; the server sends it as json with these field names.
 */
public class GroupInfoImpl extends GroupInfo {
    private long groupID;
    private String groupName;
    private String avatar;
    private List<Long> members = new ArrayList<Long>();

    public long getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public File getAvatarFile() {
        return avatar == null ? null : new File(avatar);
    }

    public List<Long> getMembers() {
        return members;
    }

    /** @return the title, or when it is empty the names of the first five members */
    public String resolveTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        List<Long> shown = members.subList(0, Math.min(5, members.size()));
        return TextUtils.join(",", FeatureSwitch.getDisplayNames(groupID, shown));
    }
}
