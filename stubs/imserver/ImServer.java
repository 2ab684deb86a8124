// Stand-in for the IM server, which cannot be had. It holds users, groups and chat rooms as the json records a
// test puts into it (field names as in the library's model classes, e.g. {"userID":7,"userName":"bob","nickname":"Bob"})
// and answers the library's Get...Task requests from them, in memory. login() opens the session (user, app key,
// start time) that the core SDK stand-in cn.jiguang.api.JCoreInterface reports.
package imserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ImServer {
    public static final String USERS = "users";
    public static final String GROUPS = "groups";
    public static final String CHAT_ROOMS = "chatrooms";

    public static long uid;
    public static String appKey;
    public static long loginTime;
    private static final Map<String, Map<Long, JsonObject>> records = new LinkedHashMap<String, Map<Long, JsonObject>>();

    public static synchronized void login(long userId, String key) {
        uid = userId;
        appKey = key;
        loginTime = System.currentTimeMillis();
    }

    public static synchronized void put(String kind, long id, String json) {
        if (!records.containsKey(kind)) {
            records.put(kind, new LinkedHashMap<Long, JsonObject>());
        }
        records.get(kind).put(id, JsonParser.parseString(json).getAsJsonObject());
    }

    public static synchronized void clear() {
        records.clear();
    }

    /** @return the record, or null when the server has none with that id */
    public static synchronized String get(String kind, long id) {
        Map<Long, JsonObject> ofKind = records.get(kind);
        JsonObject record = ofKind == null ? null : ofKind.get(id);
        return record == null ? null : record.toString();
    }

    /** @return the records whose field has the given value (e.g. "friend", "true") */
    public static synchronized List<String> find(String kind, String field, String value) {
        List<String> found = new ArrayList<String>();
        Map<Long, JsonObject> ofKind = records.get(kind);
        if (ofKind != null) {
            for (JsonObject record : ofKind.values()) {
                JsonElement element = record.get(field);
                if (element != null && element.isJsonPrimitive() && element.getAsString().equals(value)) {
                    found.add(record.toString());
                }
            }
        }
        return found;
    }
}
