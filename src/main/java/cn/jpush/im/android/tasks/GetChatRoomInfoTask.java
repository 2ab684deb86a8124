/*
 * Looks up each requested chat room on the server, parses each json record that comes back into
 * ChatRoomDetails, and reports the rooms it found in one callback.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.conversation.ChatRoomDetails;
import imserver.ImServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Gets the details of chat rooms; the callback receives those the server has.
 */
public class GetChatRoomInfoTask extends ServerTask {
    public static final int CHAT_ROOM_NOT_FOUND = 871321;
    private final Set<Long> roomIds;
    private final RequestCallback<List<ChatRoomDetails>> callback;

    public GetChatRoomInfoTask(Set<Long> roomIds, RequestCallback<List<ChatRoomDetails>> callback, boolean isSync) {
        this.roomIds = roomIds;
        this.callback = callback;
        this.isSync = isSync;
    }

    @Override
    public void run() {
        List<ChatRoomDetails> rooms = new ArrayList<ChatRoomDetails>();
        for (Long roomId : roomIds) {
            String json = ImServer.get(ImServer.CHAT_ROOMS, roomId);
            // Rooms the server lacks are skipped without failing the request.
            if (json != null) {
                rooms.add(JsonUtils.fromJson(json, ChatRoomDetails.class));
            }
        }
        // Only an empty result counts as failure. With ids {1, 2} and only room 1 on the server,
        // the code is 0 with one room; if none are found, or the id set is empty, the code is
        // 871321.
        callback.gotResult(rooms.isEmpty() ? CHAT_ROOM_NOT_FOUND : 0, rooms.isEmpty() ? "chat room not found" : "", rooms);
    }
}
