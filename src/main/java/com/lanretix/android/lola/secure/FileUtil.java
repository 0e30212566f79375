package com.lanretix.android.lola.secure;

import java.io.File;

abstract class FileUtil {
    /**
     * Deletes a file, or a directory with everything under it.
     */
    static void delete(File file) {
        // Null for a plain file or on an I/O error, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Runs after the children, since only an empty directory can be deleted. A failed delete
        // is ignored.
        file.delete();
    }
}
