/*
 * Holds a chat room's details, starting from just the room id and later overwritten in place by
 * copyFrom from a fetched instance. getOwnerInfo resolves the owner's UserInfo. When no owner uid
 * is known, it fetches the room info first, caches the uid, then runs a GetUserInfoTask. Otherwise
 * it looks up the user directly through UserEventNotifier.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.UserEventNotifier;
import cn.jpush.im.android.tasks.GetChatRoomInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import java.util.Collections;
import java.util.List;

public class ChatRoomDetails extends ChatRoomInfo {
    /**
     * Feature name that gates getOwnerInfo. The callback is passed to the check together with it.
     */
    private static final String operationName;

    static {
        // XOR-decode with the repeating key 12, 75, 31, 68, 96.
        char[] chars = "".toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        operationName = new String(chars).intern();
    }

    public ChatRoomDetails(long roomID) {
        this.roomID = roomID;
    }

    /**
     * Copies every field except roomID, so the instance keeps its identity and stays the object
     * ChatRoomConversation handed out.
     */
    final void copyFrom(ChatRoomDetails other) {
        this.name = other.name;
        this.appkey = other.appkey;
        this.ownerUID = other.ownerUID;
        this.maxMemberCount = other.maxMemberCount;
        this.desc = other.desc;
        this.totalMemberCount = other.totalMemberCount;
        this.createTime = other.createTime;
    }

    /**
     * Lets ChatRoomConversation set a provisional name before the server data arrives.
     */
    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public void getOwnerInfo(final GetUserInfoCallback callback) {
        if (!FeatureSwitch.isEnabled(operationName, callback)) {
            return;
        }

        // An ownerUID of 0 means the owner is not known yet, so room info has to be fetched first.
        if (0L == this.ownerUID) {
            new GetChatRoomInfoTask(Collections.singleton(this.roomID), new RequestCallback() {
                @Override
                public final void gotResult(int responseCode, String responseMessage, Object result) {
                    List infos = (List) result;
                    if (infos != null && infos.size() > 0) {
                        ChatRoomDetails details = (ChatRoomDetails) infos.get(0);
                        // Caching the uid sends later calls straight to the direct-lookup branch.
                        ChatRoomDetails.this.ownerUID = details.ownerUID;
                        (new GetUserInfoTask(details.ownerUID, callback, true, false, false)).execute();
                    } else {
                        // A null or empty result reports the response code and message with a null
                        // user.
                        FeatureSwitch.dispatchUserInfo(callback, responseCode, responseMessage, null);
                    }

                }
            }, false).execute();
        } else {
            UserEventNotifier.getUserInfo(this.ownerUID, new GetUserInfoListCallback() {
                @Override
                public final void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfos) {
                    // Only the first user is passed on. A null or empty list is reported as a null
                    // user.
                    UserInfo userInfo = userInfos != null && !userInfos.isEmpty() ? userInfos.get(0) : null;
                    FeatureSwitch.dispatchUserInfo(callback, responseCode, responseMessage, userInfo);
                }
            });
        }

    }
}
