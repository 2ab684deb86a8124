package cn.jpush.im.android.conversation;

import cn.jpush.im.android.App;

import java.io.File;

/**
 * Deletes the files kept for a conversation (the folder named after its message table).
 */
public final class FileCleaner {

    public static void clean(String tableName) {
        delete(new File(App.context.getFilesDir(), tableName));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
