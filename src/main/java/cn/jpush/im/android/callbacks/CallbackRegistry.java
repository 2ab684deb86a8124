/*
 * Keeps a static registry of callbacks per message id (mid), grouped under a composite key built
 * from namespace, key and type. register adds the mid to the id set under that key and fills a
 * three-slot array for the mid: slot 0 holds the progress callback, slot 1 the secondary progress
 * callback and slot 2 the basic callback. Lookups by mid read one slot, and lookups by key walk
 * that key's id set and gather the non-null slots. unregister drops the key and every array of its
 * ids.
 */
package cn.jpush.im.android.callbacks;

import android.text.TextUtils;
import android.util.SparseArray;

import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CallbackRegistry {
    private static final String[] STRINGS;
    /**
     * Composite key from buildKey to the mids registered under it; being a set, a mid registered
     * twice under one key is stored once.
     */
    private static Map<String, Set<Integer>> idsByKey;
    /**
     * Per mid, an Object[3] array of callback slots.
     */
    private static SparseArray<Object[]> callbacksById;

    // Strings are stored XOR-obfuscated and decoded once when the class loads.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
        // Both maps are created here, so they exist before any static method runs.
        idsByKey = new HashMap<String, Set<Integer>>();
        callbacksById = new SparseArray<Object[]>();
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask cycles through 31, 123, 33, 60, 125 by position, e.g. index 7 gives 7 % 5 =
            // 2 and mask 33; XOR with the same mask twice restores a char, so this one routine
            // works both ways.
            switch (index % 5) {
                case 0:
                    mask = 31;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 125;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    public static ProgressUpdateCallback getProgressCallback(int mid) {
        Object[] callbacks = callbacksById.get(mid);
        // instanceof is false for an empty slot, so a mid registered only with other callbacks
        // yields null.
        if (callbacks != null && callbacks[0] instanceof ProgressUpdateCallback) {
            ImLogger.debug(STRINGS[3], STRINGS[9] + mid + STRINGS[0] + callbacks[0].toString());
            return (ProgressUpdateCallback) callbacks[0];
        }
        return null;
    }

    public static Collection<ProgressUpdateCallback> getProgressCallbacks(String namespace, String key, int type) {
        String strKey = buildKey(namespace, key, type);
        Set<Integer> ids = idsByKey.get(strKey);
        // Yields null, not an empty collection, when nothing is registered; a non-empty id set can
        // still yield an empty collection if no id has a slot-0 callback.
        if (ids == null || ids.isEmpty()) {
            return null;
        }

        Collection<ProgressUpdateCallback> result = new ArrayList<ProgressUpdateCallback>();
        for (Integer id : ids) {
            ProgressUpdateCallback callback = getProgressCallback(id);
            if (callback != null) {
                result.add(callback);
            }
        }
        return result;
    }



    /**
     * Registration merges: a null argument leaves that slot as it was, e.g. register(ns, k, 1, 5,
     * p, null, null) then register(ns, k, 1, 5, null, null, b) leaves mid 5 with {p, null, b}.
     */
    public static void register(String namespace, String key, int type, int mid, ProgressUpdateCallback progressCallback,
                                ProgressUpdateCallback secondCallback, BasicCallback basicCallback) {
        ImLogger.debug(STRINGS[3], STRINGS[4] + namespace + STRINGS[1] + type + STRINGS[2] + mid + STRINGS[0]
                + progressCallback + secondCallback + basicCallback);
        String strKey = buildKey(namespace, key, type);
        //manage ids by key
        Set<Integer> ids = idsByKey.get(strKey);
        if (ids == null) {
            ids = new HashSet<Integer>();
        }
        ids.add(mid);
        // Storing the set is needed when it was just created; for an existing set it re-stores the
        // same instance.
        idsByKey.put(strKey, ids);

        Object[] callbacks = callbacksById.get(mid);
        if (callbacks == null) {
            callbacks = new Object[3];
        }
        if (progressCallback != null) {
            callbacks[0] = progressCallback;
        }
        if (secondCallback != null) {
            callbacks[1] = secondCallback;
        }
        if (basicCallback != null) {
            callbacks[2] = basicCallback;
        }
        // Needed for a new array; an existing array was already changed in place.
        callbacksById.put(mid, callbacks);
    }



    public static ProgressUpdateCallback getSecondaryProgressCallback(int mid) {
        Object[] callbacks = callbacksById.get(mid);
        if (callbacks != null && callbacks[1] instanceof ProgressUpdateCallback) {
            return (ProgressUpdateCallback) callbacks[1];
        }
        return null;
    }

    /**
     * Same walk as getProgressCallbacks, but it reads slot 1 of each mid.
     */
    public static Collection<ProgressUpdateCallback> getSecondaryProgressCallbacks(String namespace, String key, int type) {
        String strKey = buildKey(namespace, key, type);
        Set<Integer> ids = idsByKey.get(strKey);
        if (ids == null || ids.isEmpty()) {
            return null;
        }

        Collection<ProgressUpdateCallback> result = new ArrayList<ProgressUpdateCallback>();
        for (Integer id : ids) {
            ProgressUpdateCallback callback = getSecondaryProgressCallback(id);
            if (callback != null) {
                result.add(callback);
            }
        }
        return result;
    }
    public static BasicCallback getBasicCallback(int mid) {
        Object[] callbacks = callbacksById.get(mid);
        if (callbacks != null && callbacks[2] instanceof BasicCallback) {
            ImLogger.debug(STRINGS[3], STRINGS[10] + mid + STRINGS[0] + callbacks[2].toString());
            return (BasicCallback) callbacks[2];
        }
        return null;
    }

    /**
     * Same walk as getProgressCallbacks, but it reads slot 2 of each mid.
     */
    public static Collection<BasicCallback> getBasicCallbacks(String namespace, String key, int type) {
        String strKey = buildKey(namespace, key, type);
        Set<Integer> ids = idsByKey.get(strKey);
        if (ids == null || ids.isEmpty()) {
            return null;
        }

        Collection<BasicCallback> result = new ArrayList<BasicCallback>();
        for (Integer id : ids) {
            BasicCallback callback = getBasicCallback(id);
            if (callback != null) {
                result.add(callback);
            }
        }
        return result;
    }

    public static void unregister(String namespace, String key, int type) {
        ImLogger.debug(STRINGS[3], STRINGS[8] + namespace + STRINGS[1] + type);
        String strKey = buildKey(namespace, key, type);
        Set<Integer> ids = idsByKey.get(strKey);
        // Removes the key first; each mid in the set then loses its whole array, including slots
        // it got under any other key.
        idsByKey.remove(strKey);
        if (ids != null && !ids.isEmpty()) {
            for (Integer id : ids) {
                callbacksById.remove(id);
            }
        } else{
            // Reached when the key had no ids, including an unknown key.
            ImLogger.warn(STRINGS[3], STRINGS[7]);
        }
    }

    private static String buildKey(String namespace, String key, int type) {
        // A null key or a null or empty namespace gives a null composite key, which HashMap
        // accepts as one shared entry.
        if (key == null || TextUtils.isEmpty(namespace)) {
            ImLogger.debug(STRINGS[3], STRINGS[5] + key + STRINGS[6] + namespace + STRINGS[1] + type);
            return null;
        } else {
            // The empty strings add nothing, so namespace "a", key "b", type 3 gives "ab3".
            return namespace + "" + key + "" + type;
        }
    }

}
