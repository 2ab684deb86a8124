/*
 * Treats null and zero-length text alike as empty.
 */
package cn.jpush.im.android.callbacks;

public final class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
