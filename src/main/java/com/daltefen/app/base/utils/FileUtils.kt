/*
 * Creates directory trees, and deletes files or whole directory trees, by path.
 */
package com.daltefen.app.base.utils

import java.io.File

object FileUtils {

    fun createDirs(path: String) {
        File(path).mkdirs()
    }

    fun deleteFile(path: String) {
        File(path).deleteRecursively()
    }
}
