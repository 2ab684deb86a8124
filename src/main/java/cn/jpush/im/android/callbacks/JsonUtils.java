package cn.jpush.im.android.callbacks;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads and writes the json of the protocol.
 */
public final class JsonUtils {
    private static final Gson gson = new Gson();

    /** @return the object read from the json, or null when the json cannot be read as one */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            ImLogger.warn(JsonUtils.class.getSimpleName(), "cannot read " + type.getSimpleName() + " from " + json);
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
